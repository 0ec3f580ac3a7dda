package com.atlassian.sal.api;

/** Stand-in for the Atlassian SAL API type of this name. */
public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);
}
