package com.atlassian.applinks.api;

import java.net.URI;

/** Stand-in for the Atlassian application links API type of this name. */
public class CredentialsRequiredException extends Exception {
    private final URI authorisationUri;

    public CredentialsRequiredException(final URI authorisationUri, final String message) {
        super(message);
        this.authorisationUri = authorisationUri;
    }

    public URI getAuthorisationURI() {
        return authorisationUri;
    }
}
