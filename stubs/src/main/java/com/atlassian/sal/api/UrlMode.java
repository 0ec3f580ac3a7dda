package com.atlassian.sal.api;

/** Stand-in for the Atlassian SAL API type of this name. */
public enum UrlMode {
    CANONICAL
}
