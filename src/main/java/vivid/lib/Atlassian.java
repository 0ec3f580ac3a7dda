/*
 * Header name and value that together tell Atlassian platforms to skip XSRF checks.
 */
package vivid.lib;

public class Atlassian {
    public static final String X_ATLASSIAN_XSRF_NO_CHECK_HEADER_KEY = "X-Atlassian-Token";
    public static final String X_ATLASSIAN_XSRF_NO_CHECK_HEADER_VALUE = "no-check";
}
