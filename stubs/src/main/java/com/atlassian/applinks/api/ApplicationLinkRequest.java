package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;

/** Stand-in for the Atlassian application links API type of this name. */
public interface ApplicationLinkRequest extends Request {
    <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException;
}
