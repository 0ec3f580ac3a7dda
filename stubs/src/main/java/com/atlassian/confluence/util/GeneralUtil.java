package com.atlassian.confluence.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Stand-in for the Confluence API type of this name: URL and HTML encoding. */
public class GeneralUtil {
    public static String urlEncode(final String s) {
        try {
            return s == null ? null : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String htmlEncode(final String s) {
        if (s == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
