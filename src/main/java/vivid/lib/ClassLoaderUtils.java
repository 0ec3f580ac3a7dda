package vivid.lib;

import java.io.InputStream;

public class ClassLoaderUtils {
    private ClassLoaderUtils() { }

    /**
     * Looks the resource up through the current thread's context class loader first, then through
     * the calling class's own loader. Returns null when neither holds it.
     */
    public static InputStream getResourceAsStream(final String resourcePath, final Class<?> callingClass) {
        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        final InputStream resource = (contextClassLoader == null)
                ? null
                : contextClassLoader.getResourceAsStream(resourcePath.replaceFirst("^/", ""));
        return (resource != null) ? resource : callingClass.getResourceAsStream(resourcePath);
    }
}
