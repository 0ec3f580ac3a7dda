package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

/** Stand-in for the Atlassian application links API type of this name. */
public interface ApplicationLinkResponseHandler<R> {
    R credentialsRequired(Response response) throws ResponseException;

    R handle(Response response) throws ResponseException;
}
