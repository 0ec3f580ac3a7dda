package com.atlassian.applinks.api.auth.types;

import com.atlassian.applinks.api.auth.AuthenticationProvider;

/** Stand-in for the Atlassian application links API type of this name. */
public interface OAuthAuthenticationProvider extends AuthenticationProvider {
}
