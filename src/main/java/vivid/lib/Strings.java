/*
 * Small string helpers for blank and quote checks, comma-separated sets and HTML anchor tags.
 */
package vivid.lib;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import vivid.polypara.annotation.Constant;

public class Strings {
    private Strings() { }

    public static boolean stringEq(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isBlank(String s) {
        // Blank means null or only characters removed by trim, e.g. "  " is blank.
        return (s == null) || (s.trim().length() <= 0);
    }

    @Constant public static final String UTF_8_ENCODING = "UTF-8";

    /**
     * Needs more than two characters, so "''" is not treated as quoted while "'a'" is.
     */
    public static boolean isQuoted(String s, char quote) {
        return s != null
                && s.length() > 2
                && s.charAt(0) == quote
                && s.charAt(s.length() - 1) == quote;
    }

    /**
     * Strips one pair of matching single or double quotes and trims the inside, e.g. "' a '" gives
     * "a"; other input is returned as is.
     */
    public static String unquoted(String s) {
        return ((isQuoted(s, '\'') || isQuoted(s, '"')))
                ? s.substring(1, s.length() - 1).trim()
                : s;
    }

    @Constant private static final String CSV_SEPARATOR = ",";

    /**
     * StringTokenizer drops empty fields and the set drops duplicates, e.g. "a,,b,a" gives {a, b};
     * entries are not trimmed and order is lost.
     */
    public static Set<String> readFromCsvString(final String csvString) {
        final Set<String> entries = new HashSet<>();

        final StringTokenizer tokenizer = new StringTokenizer(csvString, CSV_SEPARATOR);
        while (tokenizer.hasMoreTokens()) {
            final String entry = tokenizer.nextToken();
            entries.add(entry);
        }

        return entries;
    }

    /**
     * Join order follows the collection's iteration order.
     */
    public static String writeToCsvString(final Collection<String> entries) {
        return String.join(CSV_SEPARATOR, entries);
    }

    @Constant
    public static final String HTML_BLANK_TARGET = "_blank";

    @Constant
    public static final String HTML_SLASH_A = "</a>";

    /**
     * The href is inserted unescaped; pair the result with HTML_SLASH_A to close the link.
     */
    public static String htmlA(String href) {
        return "<a href=\"" + href + "\">";
    }

    public static String htmlA(String href, String target) {
        return "<a href=\"" + href + "\" target=\"" + target + "\">";
    }
}
