package vivid.trace.confluence.servlets;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.net.Request.MethodType;

import java.io.IOException;
import java.util.Map;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vivid.lib.Primitives;
import vivid.trace.confluence.components.Factory;

/**
 * Proxies a request to the path under the linked application that the "vt-proxy-path" parameter
 * names. A GET carries the request's other parameters in its query; a POST carries them in its body.
 */
public class ProxyServlet extends AbstractProxyServlet {
    private static final long serialVersionUID = 1L;

    public ProxyServlet(Factory factory) {
        super(factory);
    }

    @Override
    void doProxy(HttpServletRequest req, HttpServletResponse resp, MethodType method) throws IOException {
        final String path = Primitives.coalesce(req.getParameter(VT_PROXY_PATH_PARAM_KEY), "");
        final String url = (path.startsWith("/") ? "" : "/") + path;
        final String query = (method == MethodType.GET) ? query(req.getParameterMap()) : "";
        doProxy(resp, req, method, url + (query.isEmpty() || !url.contains("?") ? query : "&" + query.substring(1)));
    }

    /**
     * The parameters other than the reserved "vt-proxy-*" ones, as a URL query with its leading "?",
     * or an empty string when there are none.
     */
    static String query(Map<String, String[]> parameters) {
        final StringJoiner query = new StringJoiner("&", "?", "").setEmptyValue("");
        for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            if (!reservedParameters.contains(parameter.getKey())) {
                for (String value : parameter.getValue()) {
                    query.add(GeneralUtil.urlEncode(parameter.getKey()) + "=" + GeneralUtil.urlEncode(value));
                }
            }
        }
        return query.toString();
    }
}
