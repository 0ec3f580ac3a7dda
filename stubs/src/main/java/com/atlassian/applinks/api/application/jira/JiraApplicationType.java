package com.atlassian.applinks.api.application.jira;

import com.atlassian.applinks.api.ApplicationType;

/** Stand-in for the Atlassian application links API type of this name. */
public interface JiraApplicationType extends ApplicationType {
}
