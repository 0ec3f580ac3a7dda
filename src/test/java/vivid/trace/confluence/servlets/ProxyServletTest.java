package vivid.trace.confluence.servlets;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProxyServletTest {
    @Test
    public void aGetCarriesTheOtherParametersButNoReservedOne() {
        final Map<String, String[]> parameters = new LinkedHashMap<>();
        parameters.put("vt-proxy-app-link-id", new String[] {"x"});
        parameters.put("vt-proxy-path", new String[] {"p"});
        parameters.put("vt-proxy-inject", new String[] {"true"});
        assertEquals("", ProxyServlet.query(parameters));

        parameters.put("a", new String[] {"1", "2"});
        parameters.put("b c", new String[] {"&"});
        assertEquals("?a=1&a=2&b+c=%26", ProxyServlet.query(parameters));
    }
}
