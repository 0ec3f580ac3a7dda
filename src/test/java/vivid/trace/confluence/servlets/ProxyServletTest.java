/*
 * Checks two parts of the proxy servlet: how it rebuilds a query string from request parameters,
 * and that the success handler copies an injected HTML page without losing characters outside
 * Latin-1. The second test builds its request, response, link and remote answer as dynamic proxies
 * over one shared map from method name to answer. It then calls processSuccess directly, so no
 * HTTP request is sent, and inspects the bytes the servlet wrote.
 */
package vivid.trace.confluence.servlets;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.sal.api.net.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProxyServletTest {
    @Test
    public void aGetCarriesTheOtherParametersButNoReservedOne() {
        // A LinkedHashMap keeps insertion order, and the expected string below lists its pairs in
        // that order.
        final Map<String, String[]> parameters = new LinkedHashMap<>();
        parameters.put("vt-proxy-app-link-id", new String[] {"x"});
        parameters.put("vt-proxy-path", new String[] {"p"});
        parameters.put("vt-proxy-inject", new String[] {"true"});
        // With only the three reserved parameters present, nothing is left, so the result has no
        // leading "?".
        assertEquals("", ProxyServlet.query(parameters));

        parameters.put("a", new String[] {"1", "2"});
        parameters.put("b c", new String[] {"&"});
        // Each value of a repeated name becomes its own pair (a=1&a=2), and names and values are
        // form-encoded: the space in "b c" becomes + and the value & becomes %26, so it can't
        // split the pair.
        assertEquals("?a=1&a=2&b+c=%26", ProxyServlet.query(parameters));
    }

    /** An object of the interface whose methods give the answer kept under their name. */
    @SuppressWarnings("unchecked")
    static <T> T answering(Class<T> type, Map<String, Object> answers) {
        // Every call, whatever its arguments, returns the entry for the method's name, or null
        // when there is none. A method with a primitive return type and no entry throws
        // NullPointerException, so each such method the code under test calls needs an answer.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName()));
    }

    @Test
    public void anInjectedPageKeepsCharactersOutsideLatin1OnAPlainOutputStream() throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final Map<String, Object> answers = new HashMap<>();
        // The keys are shared by all four proxies, so every request parameter read through
        // getParameter is "true" and every response header read through getHeader is the HTML
        // content type.
        answers.put("getParameter", "true");
        answers.put("getRequestURL", new StringBuffer("http://localhost/proxy"));
        // Collects the servlet's output in body; the inherited bulk write methods also end in
        // write(int).
        answers.put("getOutputStream", new ServletOutputStream() {
            @Override public boolean isReady() { return true; }
            @Override public void setWriteListener(WriteListener writeListener) { }
            @Override public void write(int b) { body.write(b); }
        });
        answers.put("getDisplayUrl", URI.create("http://localhost/jira"));
        // The id must have UUID form, or the ApplicationId constructor throws
        // IllegalArgumentException.
        answers.put("getId", new ApplicationId("11111111-1111-1111-1111-111111111111"));
        answers.put("getHeaders", Collections.singletonMap("Content-Type", "text/html;charset=utf-8"));
        answers.put("getHeader", "text/html;charset=utf-8");
        // The page is UTF-8 bytes holding an arrow, a character outside Latin-1, which the
        // assertion looks for after decoding the output as UTF-8.
        answers.put("getResponseBodyAsStream", new ByteArrayInputStream(
                "<h1>Requirements \u2192 tests</h1>".getBytes(StandardCharsets.UTF_8)));

        new AbstractProxyServlet.VividTraceProxyApplicationLinkResponseHandler(
                answering(HttpServletRequest.class, answers), null,
                answering(HttpServletResponse.class, answers), answering(ReadOnlyApplicationLink.class, answers))
                .processSuccess(answering(Response.class, answers));
        // The whole body is the failure message, so a garbled arrow shows in the report.
        assertTrue(body.toString("UTF-8"), body.toString("UTF-8").contains("<h1>Requirements \u2192 tests</h1>"));
    }
}
