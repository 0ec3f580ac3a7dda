/*
 * Runs an embedded Jetty server around the plug-in described by atlassian-plugin.xml. The host
 * services, application links and storage are registered as Spring singletons before the scan and
 * refresh, so every REST resource, servlet and macro built later by constructor injection can
 * receive them. Each request first passes UserFilter, which sets the thread's user from Basic
 * credentials and clears the web resources already required on that thread. MacroPage can then
 * list only the scripts the macro required during that request. Download resources are kept under
 * the plug-in key and under each "pluginKey:webResourceKey", and the latter keys are the only ones
 * a macro may require.
 */
package standin.host;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.event.ApplicationLinksIDChangedEvent;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.user.User;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Confluence: loads the plug-in whose atlassian-plugin.xml is on the classpath, creates
 * the host services, builds the plug-in's components and modules with Spring by constructor, and
 * serves its REST module, servlets, download resources and macros over HTTP.
 * Usage: Host CONFIG-FILE
 */
public class Host {
    private final Server server;
    private final AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
    private final ApplicationLinks applicationLinks;
    private final Services services;
    private final String pluginKey;
    private final Map<String, Map<String, String>> resources = new HashMap<>();
    private final Map<String, Object> macros = new HashMap<>();

    @SuppressWarnings("unchecked")
    private Host(Map<String, Object> config) throws Exception {
        final Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Host.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        pluginKey = plugin.getAttribute("key");
        server = new Server((Integer) config.get("port"));
        final String contextPath = (String) config.get("context-path");

        final Properties bundle = new Properties();
        final List<Class<?>> entities = new ArrayList<>();
        resources.put(pluginKey, downloads(plugin));
        for (Element e : children(plugin, "resource")) {
            if (e.getAttribute("type").equals("i18n")) {
                try (InputStream in = Host.class.getResourceAsStream(
                        "/" + e.getAttribute("location").replace('.', '/') + ".properties")) {
                    bundle.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        }
        for (Element ao : children(plugin, "ao")) {
            for (Element entity : children(ao, "entity")) {
                entities.add(Class.forName(entity.getTextContent().trim()));
            }
        }
        for (Element webResource : children(plugin, "web-resource")) {
            resources.put(pluginKey + ":" + webResource.getAttribute("key"), downloads(webResource));
        }
        final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
        for (Map<String, Object> user : (List<Map<String, Object>>) config.get("users")) {
            users.put((String) user.get("name"), user);
        }
        final Set<String> webResourceKeys = new TreeSet<>(resources.keySet());
        webResourceKeys.remove(pluginKey);
        services = new Services(this::baseUrl, bundle, users, (String) config.get("date-format"), webResourceKeys);
        applicationLinks = new ApplicationLinks((List<Map<String, Object>>) config.get("application-links"));

        spring.getBeanFactory().registerSingleton("services", services);
        spring.getBeanFactory().registerSingleton("applicationLinks", applicationLinks);
        spring.getBeanFactory().registerSingleton("activeObjects",
                new Storage((String) config.get("database"), (List) entities));
        spring.scan(pluginKey.split("\\.")[0]);
        spring.refresh();

        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath(contextPath);
        context.addFilter(new FilterHolder(new UserFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element rest : children(plugin, "rest")) {
            final DefaultResourceConfig rc = new DefaultResourceConfig();
            for (Class<?> resource : new PackagesResourceConfig(text(rest, "package")).getRootResourceClasses()) {
                rc.getSingletons().add(create(resource.getName()));
            }
            rc.getSingletons().add(new JacksonJsonProvider());
            rc.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
            rc.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES,
                    Collections.singletonList(new AuthenticationRequired()));
            context.addServlet(new ServletHolder(new ServletContainer(rc)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        for (Element servlet : children(plugin, "servlet")) {
            final ServletHolder holder = new ServletHolder(servlet.getAttribute("key"),
                    (Servlet) create(servlet.getAttribute("class")));
            for (Element param : children(servlet, "init-param")) {
                holder.setInitParameter(text(param, "param-name"), text(param, "param-value"));
            }
            for (Element pattern : children(servlet, "url-pattern")) {
                context.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        for (Element macro : children(plugin, "xhtml-macro")) {
            macros.put(macro.getAttribute("name"), create(macro.getAttribute("class")));
        }
        context.addServlet(new ServletHolder(new Downloads()), "/download/resources/*");
        context.addServlet(new ServletHolder(new MacroPage()), "/stand-in/macro/*");
        context.addServlet(new ServletHolder(new Relink()), "/stand-in/relink");
        context.addServlet(new ServletHolder(new Login()), "/login.action");
        server.setHandler(context);
        server.start();
    }

    /** Starts a host for the config: port (0 for any), context-path, database, date-format, users, application-links. */
    public static Host start(Map<String, Object> config) throws Exception {
        return new Host(config);
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        final Host host = start(new ObjectMapper().readValue(new File(args[0]), Map.class));
        System.out.println("Confluence stand-in serving the plug-in at " + host.baseUrl());
        host.server.join();
    }

    /** The base URL, context path included. */
    public String baseUrl() {
        // The URL always names localhost and the first connector's actual port, so a port of 0 in
        // the config shows here as the port Jetty chose.
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                + ((ServletContextHandler) server.getHandler()).getContextPath();
    }

    public void stop() throws Exception {
        server.stop();
        spring.close();
    }

    private Object create(String className) throws ClassNotFoundException {
        return spring.getBeanFactory().createBean(Class.forName(className), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    private static List<Element> children(Element parent, String name) {
        final List<Element> found = new ArrayList<>();
        final NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            final Node n = nodes.item(i);
            if (n instanceof Element && n.getNodeName().equals(name)) {
                found.add((Element) n);
            }
        }
        return found;
    }

    private static String text(Element parent, String name) {
        return children(parent, name).get(0).getTextContent().trim();
    }

    /** The download resources of an element: name to classpath location. */
    private static Map<String, String> downloads(Element parent) {
        final Map<String, String> found = new LinkedHashMap<>();
        for (Element e : children(parent, "resource")) {
            if (e.getAttribute("type").equals("download")) {
                found.put(e.getAttribute("name"), e.getAttribute("location"));
            }
        }
        return found;
    }

    /** Takes the user from HTTP Basic credentials, anonymous without them, for each request. */
    private final class UserFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) { }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            final String authorization = ((HttpServletRequest) request).getHeader("Authorization");
            User user = null;
            if (authorization != null && authorization.startsWith("Basic ")) {
                final String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                        StandardCharsets.UTF_8).split(":", 2);
                user = services.user(credentials[0], credentials.length > 1 ? credentials[1] : "");
                if (user == null) {
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
            }
            AuthenticatedUserThreadLocal.set(user);
            services.requiredResources.remove();
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }

        @Override
        public void destroy() { }
    }

    /** Answers 401 to an anonymous caller of a resource method without @AnonymousAllowed. */
    private static final class AuthenticationRequired implements ResourceFilterFactory {
        @Override
        public List<ResourceFilter> create(com.sun.jersey.api.model.AbstractMethod method) {
            if (method.isAnnotationPresent(AnonymousAllowed.class)
                    || method.getResource().isAnnotationPresent(AnonymousAllowed.class)) {
                return null;
            }
            return Collections.singletonList(new ResourceFilter() {
                @Override
                public com.sun.jersey.spi.container.ContainerRequestFilter getRequestFilter() {
                    return request -> {
                        if (AuthenticatedUserThreadLocal.get() == null) {
                            throw new WebApplicationException(HttpServletResponse.SC_UNAUTHORIZED);
                        }
                        return request;
                    };
                }

                @Override
                public com.sun.jersey.spi.container.ContainerResponseFilter getResponseFilter() {
                    return null;
                }
            });
        }
    }

    /** Serves /download/resources/PLUGIN-KEY[:WEB-RESOURCE-KEY]/NAME from the classpath. */
    private final class Downloads extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final String[] path = req.getPathInfo().substring(1).split("/", 2);
            final Map<String, String> found = resources.getOrDefault(path[0], Collections.emptyMap());
            for (Map.Entry<String, String> resource : found.entrySet()) {
                if (path.length > 1 && path[1].startsWith(resource.getKey())) {
                    try (InputStream in = Host.class.getResourceAsStream(
                            "/" + resource.getValue() + path[1].substring(resource.getKey().length()))) {
                        if (in != null) {
                            resp.setContentType(getServletContext().getMimeType(path[1]));
                            IOUtils.copy(in, resp.getOutputStream());
                            return;
                        }
                    }
                }
            }
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * /stand-in/macro/NAME?PARAMETERS renders the macro in a page headed by the scripts of the web
     * resources it required; /stand-in/macro/NAME/placeholder redirects to its editor placeholder image.
     */
    private final class MacroPage extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final String[] path = req.getPathInfo().substring(1).split("/", 2);
            final Object macro = macros.get(path[0]);
            if (macro == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            final Map<String, String> parameters = new HashMap<>();
            req.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
            // The macro gets an empty conversion context here, and a null body below, unlike a
            // Confluence page, which passes the macro's own body and the page's rendering context.
            final ConversionContext conversionContext = new ConversionContext() { };
            if (path.length > 1 && path[1].equals("placeholder")) {
                resp.sendRedirect(((EditorImagePlaceholder) macro).getImagePlaceholder(parameters, conversionContext).getUrl());
                return;
            }
            final String body;
            try {
                body = ((Macro) macro).execute(parameters, null, conversionContext);
            } catch (MacroExecutionException e) {
                throw new IOException(e);
            }
            final StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head>\n");
            for (String key : services.requiredResources.get()) {
                for (String name : resources.get(key).keySet()) {
                    if (name.endsWith(".js")) {
                        page.append("<script src=\"").append(req.getContextPath()).append("/download/resources/")
                                .append(key).append('/').append(name).append("\"></script>\n");
                    }
                }
            }
            resp.setContentType("text/html;charset=utf-8");
            resp.getWriter().print(page.append("</head><body>\n").append(body).append("</body></html>\n"));
        }
    }

    /**
     * POST /stand-in/relink?id=OLD-ID&new-id=NEW-ID, by an administrator: gives a link a new id and
     * publishes ApplicationLinksIDChangedEvent, as Confluence does when a linked application's id changes.
     */
    private final class Relink extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (!services.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            final ApplicationId from = new ApplicationId(req.getParameter("id"));
            final ApplicationId to = new ApplicationId(req.getParameter("new-id"));
            if (!applicationLinks.relink(from, to)) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            services.publish(new ApplicationLinksIDChangedEvent(to, from));
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }

    /**
     * The sign-in page: asks an anonymous browser for HTTP Basic credentials; a signed-in user gets a link
     * to os_destination (a link, so that a non-administrator sent back here does not loop).
     */
    private final class Login extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            final User user = AuthenticatedUserThreadLocal.get();
            if (user == null) {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            final String destination = req.getContextPath()
                    + Objects.toString(req.getParameter("os_destination"), "/");
            resp.setContentType("text/html;charset=utf-8");
            resp.getWriter().print("<!DOCTYPE html>\n<html><body>\n<p>Signed in as "
                    + GeneralUtil.htmlEncode(user.getName()) + ".</p>\n<p><a href=\""
                    + GeneralUtil.htmlEncode(destination) + "\">Continue</a></p>\n</body></html>\n");
        }
    }
}
