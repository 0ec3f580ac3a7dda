package com.atlassian.seraph.util;

import com.atlassian.confluence.util.GeneralUtil;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the Seraph API type of this name: the login page, returning to the request's page. */
public class RedirectUtils {
    private RedirectUtils() { }

    public static String getLoginUrl(final HttpServletRequest request) {
        final String query = request.getQueryString();
        final String destination = request.getServletPath()
                + (request.getPathInfo() == null ? "" : request.getPathInfo())
                + (query == null ? "" : "?" + query);
        return request.getContextPath() + "/login.action?os_destination=" + GeneralUtil.urlEncode(destination);
    }
}
