package com.atlassian.applinks.api.auth;

/** Stand-in for the Atlassian application links API type of this name: requests without credentials. */
public interface Anonymous extends AuthenticationProvider {
}
