package com.atlassian.applinks.api;

import com.atlassian.applinks.api.auth.AuthenticationProvider;

import java.net.URI;

/** Stand-in for the Atlassian application links API type of this name. */
public interface ReadOnlyApplicationLink {
    ApplicationId getId();

    ApplicationType getType();

    String getName();

    URI getDisplayUrl();

    URI getRpcUrl();

    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();

    ApplicationLinkRequestFactory createAuthenticatedRequestFactory(Class<? extends AuthenticationProvider> providerClass);
}
