/*
 * Serves a fixed Jira trace API from one JSON data file over Jetty. Configurations and trace pages
 * are found by comparing each configuration's id, as text, with the path segment, so an id of 42
 * answers both /rest/vivid-trace/1/trace/42 and the trace page for 42. An unknown id or path gives
 * 404.
 */
package standin.jira;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for Jira with the trace add-on: answers, from a data file, what the plug-in asks of a
 * linked Jira (the add-on's identity, its trace configurations and a trace's page).
 * Usage: JiraStandIn PORT DATA-FILE
 */
public class JiraStandIn extends HttpServlet {
    private static final Pattern CONFIGURATION = Pattern.compile("/rest/vivid-trace/1/trace/([^/]+)");
    private static final Pattern TRACE_PAGE = Pattern.compile("/plugins/servlet/vivid.trace/trace-standalone-html/([^/]+)");

    private final Map<String, Object> data;

    JiraStandIn(final Map<String, Object> data) {
        this.data = data;
    }

    public static Server start(final int port, final File dataFile) throws Exception {
        final Server server = new Server(port);
        final ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new JiraStandIn(new ObjectMapper().readValue(dataFile, Map.class))), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(final String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1])).join();
    }

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final String path = req.getPathInfo();
        final Matcher configuration = CONFIGURATION.matcher(path);
        final Matcher page = TRACE_PAGE.matcher(path);
        if (path.equals("/rest/vivid-trace/1/identity")) {
            json(resp, data.get("identity"));
        } else if (path.equals("/rest/vivid-trace/1/trace")) {
            json(resp, Collections.singletonMap("trace-configurations", data.get("trace-configurations")));
        } else if (configuration.matches() && name(configuration.group(1)) != null) {
            json(resp, Collections.singletonMap("name", name(configuration.group(1))));
        } else if (page.matches() && name(page.group(1)) != null) {
            resp.setContentType("text/html;charset=utf-8");
            resp.getWriter().print("<html><head><meta name=\"decorator\" content=\"none\">"
                    + "<link rel=\"stylesheet\" href=\"/s/trace.css\"><script src=\"/s/trace.js\"></script>"
                    + "<title>Trace</title></head><body><h1 class=\"trace-name\">"
                    + name(page.group(1)).replace("&", "&amp;").replace("<", "&lt;") + "</h1></body></html>");
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** The name of the trace configuration with this id, or null. */
    @SuppressWarnings("unchecked")
    private String name(final String id) {
        for (Map<String, Object> c : (List<Map<String, Object>>) data.get("trace-configurations")) {
            if (String.valueOf(c.get("id")).equals(id)) {
                return (String) c.get("name");
            }
        }
        return null;
    }

    private static void json(final HttpServletResponse resp, final Object body) throws IOException {
        resp.setContentType("application/json;charset=utf-8");
        new ObjectMapper().writeValue(resp.getWriter(), body);
    }
}
