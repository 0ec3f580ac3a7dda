/*
 * Forwards GET and POST requests through an Application Link to the linked application and passes
 * its reply back to the client. A subclass implements the abstract doProxy to pick the remote path
 * and calls the four-argument overload. That overload resolves the link from a request parameter,
 * builds the request with prepareRequest, and executes it with a response handler. The handler
 * copies a few whitelisted headers and the body; for HTML replies with vt-proxy-inject set to
 * true, it injects a script and rewrites relative link and script URLs to absolute ones. When the
 * user has not authorised the link, the servlet either returns a sign-in prompt or retries as an
 * anonymous user.
 */
package vivid.trace.confluence.servlets;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.auth.Anonymous;
import com.atlassian.sal.api.net.Request.MethodType;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import io.vavr.control.Option;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vivid.lib.Atlassian;
import vivid.lib.Http;
import vivid.lib.Strings;
import vivid.polypara.annotation.Constant;
import vivid.trace.confluence.components.Factory;

import static com.atlassian.sal.api.net.Request.MethodType.GET;
import static com.atlassian.sal.api.net.Request.MethodType.POST;
import static javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
import static javax.servlet.http.HttpServletResponse.SC_GATEWAY_TIMEOUT;
import static javax.servlet.http.HttpServletResponse.SC_NOT_FOUND;
import static javax.servlet.http.HttpServletResponse.SC_UNAUTHORIZED;

/**
 * A servlet that proxies requests through an Application Link and passes the linked application's
 * response through to the caller.
 */
public abstract class AbstractProxyServlet extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractProxyServlet.class);
    private static final long serialVersionUID = 1L;
    /**
     * Parameter names read by the proxy itself rather than by the linked application.
     */
    @Constant static final String
        VT_PROXY_APP_LINK_ID_PARAM_KEY = "vt-proxy-app-link-id",
        // inject javascript? (t->inject)
        VT_PROXY_INJECT_PARAM_KEY = "vt-proxy-inject",
        // proxy path specified as a get param
        VT_PROXY_PATH_PARAM_KEY = "vt-proxy-path";

    /**
     * Consulted by prepareRequest so that the proxy's own parameters are not forwarded as form
     * parameters to the linked application.
     */
    final static Set<String> reservedParameters = new HashSet<>(Arrays.asList(
            VT_PROXY_APP_LINK_ID_PARAM_KEY,
            VT_PROXY_INJECT_PARAM_KEY,
            VT_PROXY_PATH_PARAM_KEY
    ));

    /**
     * Only reply headers whose names are in this set reach the client; every other header from the
     * linked application is dropped. Matching is exact and case-sensitive, as HashSet lookup is.
     */
    static Set<String> headerWhitelist = new HashSet<>(Arrays.asList(
            Http.Header.CACHE_CONTROL.value,
            Http.Header.CONTENT_TYPE.value,
            Http.Header.PRAGMA.value
    ));

    /**
     * Supplies the i18n resolver used for the sign-in message and the link service used to look up
     * links by id.
     */
    private final Factory f;

    AbstractProxyServlet(Factory factory) {
        this.f = factory;
    }

    /**
     * Only GET and POST are routed to the proxy; both pass the method through so prepareRequest
     * can decide whether to forward a body.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        doProxy(req, resp, GET);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        doProxy(req, resp, POST);
    }

    /**
     * Implemented by subclasses. The overload below takes the response before the request, plus
     * the path to request relative to the link's RPC URL.
     */
    abstract void doProxy(HttpServletRequest req, HttpServletResponse resp, MethodType method)
        throws IOException, ServletException;


    /**
     * Rejects a request with no link id (400) or an unknown link id (404) before any remote call;
     * otherwise sends an authenticated request and leaves writing the reply to the handler.
     */
    void doProxy(HttpServletResponse resp, HttpServletRequest req, MethodType method, String url) throws IOException {
        String applicationLinkId = req.getParameter(VT_PROXY_APP_LINK_ID_PARAM_KEY);
        if (applicationLinkId == null) {
            resp.sendError(SC_BAD_REQUEST, "You must specify the 'vt-proxy-app-link-id' request parameter");
            return;
        }

        ReadOnlyApplicationLink appLink = null;
        if (applicationLinkId != null) {
            appLink = getApplicationLinkById(applicationLinkId);
            if (appLink == null) {
                resp.sendError(SC_NOT_FOUND, "No Application Link found for the id " + applicationLinkId);
                return;
            }
        }

        // Built only for the error message; the request itself is created from the relative url by
        // the link's request factory.
        String finalUrl = appLink.getRpcUrl() + url;
        try {
            ApplicationLinkRequestFactory requestFactory = appLink.createAuthenticatedRequestFactory();
            ApplicationLinkRequest request = prepareRequest(req, method, url, requestFactory);
            // With redirects not followed, a redirect comes back to the handler, whose
            // retryRequest reissues it as a GET with the same request factory and therefore the
            // same authentication.
            request.setFollowRedirects(false);
            handleResponse(requestFactory, req, resp, request, appLink);
        } catch (ResponseException re) {
            // Any failed exchange is reported as 504 Gateway Timeout, whatever the real cause.
            handleProxyingException(finalUrl, resp, re);
        } catch (CredentialsRequiredException e) {
            // Raised when the current user has not yet authorised access for this link; the
            // authorisation URI lets them do so.
            handleCredentialsRequiredException(appLink, req, resp, method, url, e.getAuthorisationURI().toString());
        }
    }

    private void handleResponse(
        ApplicationLinkRequestFactory requestFactory,
        HttpServletRequest req,
        HttpServletResponse resp,
        ApplicationLinkRequest request,
        ReadOnlyApplicationLink applicationLink
    ) throws ResponseException {
        // A new handler is created for each request because it holds this request's servlet
        // request and response.
        ProxyApplicationLinkResponseHandler responseHandler = new VividTraceProxyApplicationLinkResponseHandler(req, requestFactory, resp, applicationLink);
        request.execute(responseHandler);
    }

    private void handleCredentialsRequiredException(
            ReadOnlyApplicationLink appLink,
            HttpServletRequest req,
            HttpServletResponse resp,
            MethodType method,
            String url,
            String authorisationURI
    ) throws IOException {
        // The 401 status, OAuth challenge header and HTML content type are set before choosing a
        // branch, so they are already in place in both branches.
        resp.setStatus(SC_UNAUTHORIZED);
        resp.setHeader("WWW-Authenticate", "OAuth realm=\"" + authorisationURI + "\"");
        resp.setContentType("text/html");

        // When "vt-proxy-inject" is true, return an HTML message asking the user to sign in and approve access.
        // Otherwise, repeat the request as an anonymous user and return that response to the client.
        if (injectP(req)) {
            PrintWriter w = resp.getWriter();
            // The message takes the opening anchor tag for the authorisation URI (opening in a new
            // window), the closing tag and the link's name as arguments.
            w.print(
                    f.i18nResolver.getText(
                            "vivid.trace.authentication.sign-in-and-approve-to-proceed",
                            Strings.htmlA(authorisationURI, Strings.HTML_BLANK_TARGET),
                            Strings.HTML_SLASH_A,
                            appLink.getName()
                    )
            );
        } else {
            requestByAnonymousUser(appLink, req, resp, method, url);
        }
    }

    /**
     * Repeats the same request flow with the Anonymous authentication type. Any failure is only
     * logged, so the client then gets just the 401 status and headers already set by the caller.
     */
    private void requestByAnonymousUser(ReadOnlyApplicationLink appLink, HttpServletRequest req, HttpServletResponse resp, MethodType method, String url) {
        try {
            ApplicationLinkRequestFactory requestFactory = appLink.createAuthenticatedRequestFactory(Anonymous.class);
            ApplicationLinkRequest request = prepareRequest(req, method, url, requestFactory);
            request.setFollowRedirects(false);
            handleResponse(requestFactory, req, resp, request, appLink);
        } catch (Exception e) {
            LOGGER.error("Can not retrieve data from linked application by anonymous user", e);
        }
    }

    private void handleProxyingException(String finalUrl, HttpServletResponse resp, Exception e) throws IOException {
        String errorMsg = "There was an error proxying your request to " + finalUrl + " because of " + e.getMessage();
        resp.sendError(SC_GATEWAY_TIMEOUT, errorMsg);
    }


    /**
     * Static so that the response handler can build follow-up requests with it. GET requests get
     * no body and no parameters here; for POST, the client's body is either copied verbatim or
     * rebuilt from its parameters.
     */
    static ApplicationLinkRequest prepareRequest(HttpServletRequest req, MethodType method, String url, ApplicationLinkRequestFactory requestFactory) throws CredentialsRequiredException, IOException {
        ApplicationLinkRequest request = requestFactory.createRequest(method, url);
        // Every proxied request carries this header, which tells the linked application to skip
        // its XSRF token check.
        request.setHeader(Atlassian.X_ATLASSIAN_XSRF_NO_CHECK_HEADER_KEY, Atlassian.X_ATLASSIAN_XSRF_NO_CHECK_HEADER_VALUE);

        if (method == POST) {
            String ctHeader = req.getHeader(Http.Header.CONTENT_TYPE.value);
            if (ctHeader != null) {
                request.setHeader(Http.Header.CONTENT_TYPE.value, ctHeader);
            }
            // if the content-type is multipart/form-data, we can't be changing the parameters as we read them
            // so we just proxy the body from the client through to the server
            if ((ctHeader != null) && (ctHeader.contains("multipart/form-data") || ctHeader.contains("application/xml"))) {
                String encoding = req.getCharacterEncoding();
                // If our requester didn't specify an encoding (You should!) then we'll use ISO-8859-1
                String body = IOUtils.toString(req.getInputStream(), encoding == null ? "ISO8859_1" : encoding);
                request.setRequestBody(body);
            } else {
                // Pass on all request parameters except the proxy's own
                List<String> params = new ArrayList<>();
                // The servlet parameter map holds both query-string and form parameters, so both
                // are forwarded.
                Map<String, String[]> parameters = req.getParameterMap();
                for (String name : parameters.keySet()) {
                    if (!reservedParameters.contains(name)) {
                        // Flattened as alternating name and value entries, with one pair per
                        // value. For example, a=1, a=2 and vt-proxy-path=x yield [a, 1, a, 2].
                        for (String value : parameters.get(name)) {
                            params.add(name);
                            params.add(value);
                        }
                    }
                }
                request.addRequestParameters(params.toArray(new String[0]));
            }
        }
        return request;
    }

    private ReadOnlyApplicationLink getApplicationLinkById(String id) {
        // A null result means no such link; doProxy answers that with 404.
        return f.readOnlyApplicationLinkService.getApplicationLink(new ApplicationId(id));
    }

    /**
     * Response handler
     *
     */
    protected abstract static class ProxyApplicationLinkResponseHandler extends AbstractProxyResponseHandler {
        ProxyApplicationLinkResponseHandler(
                HttpServletRequest req,
                ApplicationLinkRequestFactory requestFactory,
                HttpServletResponse resp) {
            super(req, requestFactory, resp);
        }


        /**
         * Copies the whitelisted headers before the body is written, because headers can no longer
         * be changed once output starts. The return value is always null.
         */
        @Override
        protected Object processSuccess(Response response) throws ResponseException {
            InputStream responseStream = response.getResponseBodyAsStream();

            for (Map.Entry<String, String> entry : response.getHeaders().entrySet()) {
                if (headerWhitelist.contains(entry.getKey())) {
                    this.resp.setHeader(entry.getKey(), entry.getValue());
                }
            }

            try {
                // If we have some response stream data, we need to output it.
                if (responseStream != null) {
                    ServletOutputStream outputStream = this.resp.getOutputStream();

                    // HTML responses may be rewritten before they are passed on.
                    String contentType = response.getHeader(Http.Header.CONTENT_TYPE.value);
                    // isCompatible compares only type and subtype, so "text/html; charset=UTF-8"
                    // counts as HTML.
                    boolean isTextHtml = contentType != null && MediaType.TEXT_HTML_TYPE.isCompatible(MediaType.valueOf(contentType));
                    // A non-HTML reply, or an HTML reply whose document hook returns none, falls
                    // through to the raw byte copy below.
                    Option<Document> jsoupDoc = isTextHtml ?
                            processSuccessInject(responseStream) :
                            Option.none();

                    // If a document was supplied, we output that; otherwise, the raw data.
                    if (jsoupDoc.isDefined()) {
                        // Serialised with the document's own charset, which Jsoup detected while
                        // parsing, so the bytes match any charset declared in the page.
                        outputStream.write(jsoupDoc.get().html().getBytes(jsoupDoc.get().charset()));
                    } else {
                        IOUtils.copy(responseStream, outputStream);
                    }

                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                // Wrapped because this override may only throw ResponseException.
                throw new RuntimeException(e);
            }
            return null;
        }

        @Override
        protected Object retryRequest(Response response) throws ResponseException {
            try {
                // Uses the reply's location header as the new url. Redirects are again not
                // followed, so any further redirect comes back through this same handler.
                ApplicationLinkRequest request = prepareRequest(this.req, GET, response.getHeader("location"), requestFactory);
                request.setFollowRedirects(false);
                return request.execute(this);
            } catch (CredentialsRequiredException | IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns the document to write in place of the raw reply, or none to copy the raw stream.
         * It must not read the stream when returning none, because the raw copy reads it
         * afterwards.
         */
        protected abstract Option<Document> processSuccessInject(InputStream responseStream) throws IOException;
    }

    private static boolean injectP(HttpServletRequest req) {
        // Boolean.parseBoolean is case-insensitive and returns false for null, so a missing
        // parameter or any value other than "true" disables injection.
        return Boolean.parseBoolean(req.getParameter(VT_PROXY_INJECT_PARAM_KEY));
    }


    /**
     * Keeps the application link so the injected script can describe it and relative URLs can be
     * resolved against its display URL.
     */
    protected static class VividTraceProxyApplicationLinkResponseHandler extends ProxyApplicationLinkResponseHandler {
        private final ReadOnlyApplicationLink applicationLink;

        VividTraceProxyApplicationLinkResponseHandler(
                HttpServletRequest req,
                ApplicationLinkRequestFactory requestFactory,
                HttpServletResponse resp,
                ReadOnlyApplicationLink applicationLink) {
            super(req, requestFactory, resp);
            this.applicationLink = applicationLink;
        }

        /**
         * The "VT || {}" pattern adds to an existing VT object on the page instead of replacing
         * it. Every interpolated value passes through jsStringContent.
         */
        private static String injectedJavaScript(ReadOnlyApplicationLink applicationLink, String requestURL) {
            return "<script>\n" +
                    "\"use strict\";\n" +
                    "// This script was injected because request parameter 'vt-proxy-inject' was set to 'true'.\n" +
                    "var VT = VT || {};\n" +
                    "VT.__proxy = VT.__proxy || {};\n" +
                    "VT.__proxy.application_base_url = \""+ jsStringContent(String.valueOf(applicationLink.getDisplayUrl())) + "\";\n" +
                    "VT.__proxy.application_link_id = \""+ jsStringContent(String.valueOf(applicationLink.getId())) + "\";\n" +
                    "VT.__proxy.url = \""+ jsStringContent(requestURL) + "\";\n" +
                    "</script>\n";
        }

        private static String jsStringContent(String s) {
            StringBuilder sb = new StringBuilder(s.length());
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
                        || c < 0x20 || c == '\u2028' || c == '\u2029') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        @Override protected Option<Document> processSuccessInject(InputStream responseStream) throws IOException {
            if( injectP(req) ) {
                // A null charset makes Jsoup detect the encoding from a byte-order mark or meta
                // tag, falling back to UTF-8. Because the base URI is empty, relative URLs are
                // resolved by hand below.
                Document jsoupDoc = Jsoup.parse(responseStream, null, "");

                // Remove the decorator meta tag from the head.
                // <meta content="/plugins/servlet/osgistate/confluence-global?decorator=none" name="decorator">
                jsoupDoc.select("head meta[name='decorator']").remove();

                // Function to replace relative URL paths with absolute ones.
                Function<String, Consumer<Element>>
                        transformToAbsoluteUrl = (attrName) -> (element) -> {
                            // The URI constructor throws on illegal characters such as spaces; the
                            // catch below then leaves the attribute unchanged.
                            try {
                                String value = element.attr(attrName);

                                // If the attribute's not defined, or it's already an absolute URL, don't change it.
                                if (Strings.isBlank(value) || new URI(value).isAbsolute()) return;

                                // Otherwise, set it to an absolute URL.
                                URL absoluteUrl = new URL(this.applicationLink.getDisplayUrl().toURL(), value);
                                // Standard URL resolution applies: with a display URL whose path
                                // is /wiki, both "/s/a.css" and "s/a.css" resolve to /s/a.css on
                                // the same host. A leading slash replaces the whole path, and a
                                // relative path replaces the last segment.
                                element.attr(attrName, absoluteUrl.toString());
                            } catch (MalformedURLException | URISyntaxException e) {
                                // Don't do anything, just leave the attribute alone.
                            }
                        };

                // Inject necessary javascript.
                jsoupDoc.head().prepend(injectedJavaScript(applicationLink, req.getRequestURL().toString()));

                // Transform relative URLs to absolute URLs for links and script.
                // <link type="text/css" rel="stylesheet" href="/s/07bee0a5734dc50afd2d0ff768f46977-T/-1wzjw8/719002/6b37bc04a43a4e4bdc7771a65ea985fe/2.0.13/_/download/contextbatch/css/com.atlassian.confluence.macro.browser-macros:editor-macros,com.atlassian.confluence.plugins.tinymce:tinymce-context,-_super/batch.css?macro-browser=true">
                jsoupDoc.select("link").forEach(transformToAbsoluteUrl.apply("href"));
                // <script type="text/javascript" src="/s/a26335db811663ac34b6909651e13e75-T/-1wzjw8/719002/6b37bc04a43a4e4bdc7771a65ea985fe/2.0.13/_/download/batch/com.atlassian.confluence.plugins.tinymce:editor-insert-html/com.atlassian.confluence.plugins.tinymce:editor-insert-html.js?locale=en_GB"></script>
                jsoupDoc.select("script").forEach(transformToAbsoluteUrl.apply("src"));

                // Returning the document makes processSuccess write the rewritten HTML instead of
                // the original bytes.
                return Option.of(jsoupDoc);
            }
            else return Option.none();
        }
    }
}
