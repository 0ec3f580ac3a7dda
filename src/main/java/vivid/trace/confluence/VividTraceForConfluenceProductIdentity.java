/*
 * Fixed identity data for the Vivid Trace for Confluence add-on, exposed through the single shared
 * instance; the private constructor prevents other instances. mavenArtifactId is the interface
 * method shown here, and OpenAPIDefinitionCache uses it to build the classpath path of the OpenAPI
 * document.
 */
package vivid.trace.confluence;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import vivid.lib.ProductIdentity;

public class VividTraceForConfluenceProductIdentity implements ProductIdentity {

  private VividTraceForConfluenceProductIdentity() { }

  static public final VividTraceForConfluenceProductIdentity instance =
          new VividTraceForConfluenceProductIdentity();

  static public final String ATLASSIAN_PLUGIN_KEY = "vivid.vivid-trace-confluence-addon";

  static public final String FAMILY_NAME = "Vivid Trace";

  static public final String FULL_NAME = "Vivid Trace for Confluence";

  static public final String MAVEN_ARTIFACT_ID = "vivid-trace-confluence-addon";

  @Override
  final public String mavenArtifactId() {
    return MAVEN_ARTIFACT_ID;
  }

  /**
   * Parsed in UTC, so the value does not depend on the server's default time zone.
   */
  static public final DateTime RELEASE_DATE =
          new DateTime("2022-02-04", DateTimeZone.UTC);

  /**
   * Arrays.asList returns a fixed-size list: elements can be replaced, but adding or removing
   * throws.
   */
  static public final List<String> REST_API_VERSIONS =
          Arrays.asList("1");

  static public final String VCS = "Git e1fff7fa377f";

  static public final String VERSION = "2021.1.3";
}
