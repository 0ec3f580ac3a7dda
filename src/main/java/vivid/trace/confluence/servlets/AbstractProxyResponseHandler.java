package vivid.trace.confluence.servlets;

import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

import vivid.lib.Http;

/**
 * Handles the linked application's answer to a proxied request. A redirect with a location is
 * handed to retryRequest and a success to processSuccess. Any other answer, and one that needs
 * credentials, is passed through to the caller with its status.
 */
public abstract class AbstractProxyResponseHandler implements ApplicationLinkResponseHandler<Object> {
    protected final HttpServletRequest req;
    protected final ApplicationLinkRequestFactory requestFactory;
    protected final HttpServletResponse resp;

    protected AbstractProxyResponseHandler(
            HttpServletRequest req,
            ApplicationLinkRequestFactory requestFactory,
            HttpServletResponse resp) {
        this.req = req;
        this.requestFactory = requestFactory;
        this.resp = resp;
    }

    protected abstract Object processSuccess(Response response) throws ResponseException;

    protected abstract Object retryRequest(Response response) throws ResponseException;

    @Override
    public Object credentialsRequired(Response response) throws ResponseException {
        return passThrough(response);
    }

    @Override
    public Object handle(Response response) throws ResponseException {
        final int status = response.getStatusCode();
        if (status >= 300 && status < 400 && response.getHeader("location") != null) {
            return retryRequest(response);
        }
        if (response.isSuccessful()) {
            return processSuccess(response);
        }
        return passThrough(response);
    }

    private Object passThrough(Response response) throws ResponseException {
        resp.setStatus(response.getStatusCode());
        final String contentType = response.getHeader(Http.Header.CONTENT_TYPE.value);
        if (contentType != null) {
            resp.setContentType(contentType);
        }
        try {
            IOUtils.copy(response.getResponseBodyAsStream(), resp.getOutputStream());
        } catch (IOException e) {
            throw new ResponseException("Could not pass the linked application's answer through", e);
        }
        return null;
    }
}
