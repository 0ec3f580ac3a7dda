/*
 * Unlike Confluence, which keeps application links in its own stored configuration, these links
 * come only from the list of maps given to the constructor, each holding an id in UUID form, a
 * name, one URL and an oauth flag, and every link reports the Jira type.
 */
package standin.host;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.api.auth.Anonymous;
import com.atlassian.applinks.api.auth.AuthenticationProvider;
import com.atlassian.applinks.api.auth.types.OAuthAuthenticationProvider;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.net.Request.MethodType;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for Confluence's application links: the configured Jira links, whose request factories
 * send real HTTP requests. A link configured for OAuth asks for the user's approval, which this
 * host can't give, unless the request is made anonymously.
 */
class ApplicationLinks implements ReadOnlyApplicationLinkService, AuthenticationConfigurationManager {
    private static final ApplicationType JIRA = (JiraApplicationType) () -> "applinks.jira";

    private final Map<ApplicationId, Link> links = new LinkedHashMap<>();

    ApplicationLinks(List<Map<String, Object>> config) {
        for (Map<String, Object> link : config) {
            final ApplicationId id = new ApplicationId((String) link.get("id"));
            links.put(id, new Link(id, (String) link.get("name"), URI.create((String) link.get("url")),
                    Boolean.TRUE.equals(link.get("oauth"))));
        }
    }

    @Override
    public synchronized ReadOnlyApplicationLink getApplicationLink(ApplicationId id) {
        return links.get(id);
    }

    @Override
    public synchronized Iterable<ReadOnlyApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type) {
        return links.values().stream().filter(link -> type.isInstance(link.getType())).collect(Collectors.toList());
    }

    @Override
    public synchronized boolean isConfigured(ApplicationId id, Class<? extends AuthenticationProvider> providerClass) {
        return providerClass == OAuthAuthenticationProvider.class && links.containsKey(id) && links.get(id).oauth;
    }

    /** Gives a link a new id, as happens when the linked application's id changes. */
    synchronized boolean relink(ApplicationId from, ApplicationId to) {
        final Link link = links.remove(from);
        if (link != null) {
            links.put(to, new Link(to, link.name, link.url, link.oauth));
        }
        return link != null;
    }

    private static final class Link implements ReadOnlyApplicationLink {
        private final ApplicationId id;
        private final String name;
        private final URI url;
        private final boolean oauth;

        Link(ApplicationId id, String name, URI url, boolean oauth) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.oauth = oauth;
        }

        @Override
        public ApplicationId getId() {
            return id;
        }

        @Override
        public ApplicationType getType() {
            return JIRA;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public URI getDisplayUrl() {
            return url;
        }

        /**
         * A real link keeps its display URL and RPC URL separately; this stub returns the one
         * configured URL for both.
         */
        @Override
        public URI getRpcUrl() {
            return url;
        }

        /**
         * For a link with oauth set, this factory throws on every request, even for a user who has
         * approved access, whereas real application links give a request once the user has
         * approved.
         */
        @Override
        public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
            return !oauth ? this::request : (method, target) -> {
                throw new CredentialsRequiredException(
                        URI.create(url + "/plugins/servlet/oauth/authorize?applicationLinkID=" + id),
                        "Sign in to " + name + " and approve access");
            };
        }

        @Override
        public ApplicationLinkRequestFactory createAuthenticatedRequestFactory(Class<? extends AuthenticationProvider> providerClass) {
            return providerClass == Anonymous.class ? this::request : createAuthenticatedRequestFactory();
        }

        /** A request to a URL relative to the link's URL, or to an absolute one. */
        private ApplicationLinkRequest request(MethodType method, String target) {
            return new HttpRequest(method, URI.create(target).isAbsolute() ? target : url + target);
        }
    }

    private static final class HttpRequest implements ApplicationLinkRequest {
        private final MethodType method;
        private final String url;
        private final Map<String, List<String>> headers = new LinkedHashMap<>();
        private final List<String> parameters = new ArrayList<>();
        private int connectionTimeout;
        private int soTimeout;
        private boolean followRedirects = true;
        private String body;

        HttpRequest(MethodType method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public void addHeader(String name, String value) {
            headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }

        @Override
        public void setHeader(String name, String value) {
            headers.put(name, new ArrayList<>());
            addHeader(name, value);
        }

        @Override
        public void setConnectionTimeout(int millis) {
            connectionTimeout = millis;
        }

        @Override
        public void setSoTimeout(int millis) {
            soTimeout = millis;
        }

        @Override
        public void setFollowRedirects(boolean follow) {
            followRedirects = follow;
        }

        @Override
        public void setRequestBody(String body) {
            this.body = body;
        }

        @Override
        public void addRequestParameters(String... namesAndValues) {
            for (String s : namesAndValues) {
                parameters.add(GeneralUtil.urlEncode(s));
            }
        }

        @Override
        public <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException {
            final StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < parameters.size(); i += 2) {
                form.append(form.length() == 0 ? "" : "&").append(parameters.get(i)).append('=').append(parameters.get(i + 1));
            }
            final boolean inQuery = method == MethodType.GET && form.length() > 0;
            try {
                final HttpURLConnection c = (HttpURLConnection) new URL(
                        inQuery ? url + (url.contains("?") ? "&" : "?") + form : url).openConnection();
                c.setRequestMethod(method.name());
                c.setInstanceFollowRedirects(followRedirects);
                c.setConnectTimeout(connectionTimeout);
                c.setReadTimeout(soTimeout);
                headers.forEach((name, values) -> values.forEach(value -> c.addRequestProperty(name, value)));
                if (method == MethodType.POST) {
                    if (body == null && !headers.containsKey("Content-Type")) {
                        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    }
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write((body != null ? body : form.toString()).getBytes(StandardCharsets.UTF_8));
                    }
                }
                final int status = c.getResponseCode();
                final Map<String, String> responseHeaders = new LinkedHashMap<>();
                c.getHeaderFields().forEach((name, values) -> {
                    if (name != null) {
                        responseHeaders.put(name, String.join(", ", values));
                    }
                });
                final byte[] content;
                try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                    content = in == null ? new byte[0] : IOUtils.toByteArray(in);
                }
                final Response response = new BufferedResponse(status, responseHeaders, content);
                return status == HttpURLConnection.HTTP_UNAUTHORIZED
                        ? handler.credentialsRequired(response)
                        : handler.handle(response);
            } catch (IOException e) {
                throw new ResponseException("Request to " + url + " failed: " + e, e);
            }
        }
    }

    /** An answer whose body was read in whole, so it stays readable after the handler returns. */
    private static final class BufferedResponse implements Response {
        private final int status;
        private final Map<String, String> headers;
        private final byte[] body;

        BufferedResponse(int status, Map<String, String> headers, byte[] body) {
            this.status = status;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public int getStatusCode() {
            return status;
        }

        @Override
        public boolean isSuccessful() {
            return status >= 200 && status < 300;
        }

        @Override
        public String getHeader(String name) {
            return headers.entrySet().stream().filter(h -> h.getKey().equalsIgnoreCase(name))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public String getResponseBodyAsString() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public InputStream getResponseBodyAsStream() {
            return new ByteArrayInputStream(body);
        }
    }
}
