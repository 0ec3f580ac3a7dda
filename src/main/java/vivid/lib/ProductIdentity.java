package vivid.lib;

/**
 * Identifies a product release by the names its build gives it.
 */
public interface ProductIdentity {
    String mavenArtifactId();
}
