package com.atlassian.sal.api.net;

/** Stand-in for the Atlassian SAL API type of this name. */
public interface Request {
    enum MethodType { GET, POST }

    void addHeader(String name, String value);

    void setHeader(String name, String value);

    void setConnectionTimeout(int millis);

    void setSoTimeout(int millis);

    void setFollowRedirects(boolean follow);

    void setRequestBody(String body);

    void addRequestParameters(String... namesAndValues);
}
