package com.atlassian.sal.api.net;

/** Stand-in for the Atlassian SAL API type of this name. */
public class ResponseException extends Exception {
    public ResponseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
