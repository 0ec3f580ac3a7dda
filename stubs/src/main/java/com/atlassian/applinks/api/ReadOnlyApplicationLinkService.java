package com.atlassian.applinks.api;

/** Stand-in for the Atlassian application links API type of this name. */
public interface ReadOnlyApplicationLinkService {
    ReadOnlyApplicationLink getApplicationLink(ApplicationId id);

    Iterable<ReadOnlyApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type);
}
