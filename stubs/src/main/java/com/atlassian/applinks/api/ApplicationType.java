package com.atlassian.applinks.api;

/** Stand-in for the Atlassian application links API type of this name. */
public interface ApplicationType {
    String getI18nKey();
}
