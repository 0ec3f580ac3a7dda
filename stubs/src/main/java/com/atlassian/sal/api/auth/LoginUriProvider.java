package com.atlassian.sal.api.auth;

/** Stand-in for the Atlassian SAL API type of this name: the project calls none of its members. */
public interface LoginUriProvider {
}
