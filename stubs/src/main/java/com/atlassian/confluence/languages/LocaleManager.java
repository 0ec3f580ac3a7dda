package com.atlassian.confluence.languages;

/** Stand-in for the Confluence API type of this name: the project calls none of its members. */
public interface LocaleManager {
}
