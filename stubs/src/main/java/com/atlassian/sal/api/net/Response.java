package com.atlassian.sal.api.net;

import java.io.InputStream;
import java.util.Map;

/** Stand-in for the Atlassian SAL API type of this name. */
public interface Response {
    int getStatusCode();

    boolean isSuccessful();

    String getHeader(String name);

    Map<String, String> getHeaders();

    String getResponseBodyAsString() throws ResponseException;

    InputStream getResponseBodyAsStream() throws ResponseException;
}
