/*
 * Renders the Velocity template named by the velocity-template-path init parameter, optionally
 * gated by the access-permission init parameter. init reads both parameters, and doGet runs its
 * checks in order: a missing template path gives an error message, then a failed permission check
 * redirects to login, and only then is the template rendered. The template receives the i18n
 * resolver, the release date formatted for the current user and the add-on logo URL. Subclasses
 * can extend the parameters or use the permission check.
 */
package vivid.trace.confluence.servlets;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.user.User;

import io.vavr.collection.HashMap;
import io.vavr.control.Option;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vivid.lib.messages.Message;
import vivid.lib.messages.MessageSet;
import vivid.lib.messages.VTE19InternalError;
import vivid.lib.servlets.Servlets;
import vivid.polypara.annotation.Constant;
import vivid.trace.confluence.VividTraceForConfluenceProductIdentity;
import vivid.trace.confluence.components.ConfluenceAccessPermission;
import vivid.trace.confluence.components.Factory;

/**
 * A servlet that renders a Velocity template to the servlet response.
 */
public class PageServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Servlet init-param names, which are set in the servlet's deployment configuration.
     */
    @Constant private static final String
        ACCESS_PERMISSION_PARAMETER_KEY = "access-permission",
        VELOCITY_TEMPLATE_PATH_PARAMETER_KEY = "velocity-template-path";

    protected final transient Factory f;
    /**
     * None means no permission check is made.
     */
    protected Option<ConfluenceAccessPermission> accessPermission;
    /**
     * Kept only for the details in the configuration error report.
     */
    private ServletConfig servletConfig;
    private Option<String> velocityTemplatePath;

    /**
     * @param factory  never null
     */
    public PageServlet(Factory factory) {
        this.f = Objects.requireNonNull(factory);
    }

    @Override
    public void init(ServletConfig servletConfig)
            throws ServletException
    {
        super.init(servletConfig);

        this.servletConfig = servletConfig;
        // Option.of turns a missing init parameter (null) into none, which doGet reports as a
        // configuration error.
        this.velocityTemplatePath = Option.of(servletConfig.getInitParameter(VELOCITY_TEMPLATE_PATH_PARAMETER_KEY));
        this.accessPermission = getAccessPermissionInitParam(servletConfig);
    }

    private static Option<ConfluenceAccessPermission> getAccessPermissionInitParam(ServletConfig servletConfig) {
        String accessPermissionStr = servletConfig.getInitParameter(ACCESS_PERMISSION_PARAMETER_KEY);
        if (accessPermissionStr == null) return Option.none();
        // A name not found in NAME_MAP also yields none, so in that case no permission check is
        // made.
        return ConfluenceAccessPermission.NAME_MAP.get(accessPermissionStr);
    }



    /**
     * Render the Velocity template for the module page.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        try {
            // Checked before permissions so that a misconfigured servlet reports its configuration
            // error to every user.
            if( velocityTemplatePath.isEmpty() ) {
                Servlets.renderMessagesToServletResponse(
                        response, MessageSet.of(reportVTE19BadServletConfiguration(request))
                );
                return;
            }

            // When the check fails, a redirect has already been sent, so nothing more may be
            // written.
            if (!assertAccessPermission(request, response))
                return;

            // Requested before rendering, so the page the template produces includes the add-on's
            // core web resources.
            f.requireOwnWebResource("core-web-resources");
            Static.renderVelocityTemplateToServletResponse(
                    response, velocityParams(request).toJavaMap(), velocityTemplatePath.get()
            );

        } catch (IOException e) {
            // Only IOException is turned into a message page; other exceptions propagate to the
            // container.
            Servlets.renderMessagesToServletResponse(
                response, MessageSet.of(
                    VTE19InternalError.message(f.i18nResolverOption, "Exception while processing request", e)
                )
            );
        }
    }

    /**
     * Returns true when no permission is configured. Otherwise it returns the result of the
     * Confluence check, which has already sent a login redirect when it returns false.
     */
    boolean assertAccessPermission(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (accessPermission.isEmpty())
            return true;
        else
            return Static.requireConfluencePermission(accessPermission.get(), request, response, f);
    }


    /**
     * The new Exception supplies a stack trace pointing here. The details record the request and
     * every init parameter, to help find the misconfiguration.
     */
    private Message reportVTE19BadServletConfiguration(HttpServletRequest request) {
        return
            VTE19InternalError.builder(
                f.i18nResolverOption,
                "Servlet init-param " + VELOCITY_TEMPLATE_PATH_PARAMETER_KEY + " is not configured correctly.",
                new Exception()
            ).addDetail("request-url", request.getRequestURL().toString()
            ).addDetail("request-method", request.getMethod()
            ).addDetail("request-query-string", request.getQueryString()
            ).addDetail("servlet-name", servletConfig.getServletName()
            ).addDetail("servlet-config-params", servletConfigParamsMapAsString()
            ).build();
    }

    /**
     * Formats the init parameters as {a=1, b=2}; with no parameters, joining yields "{}" as well.
     */
    private String servletConfigParamsMapAsString() {
        if (servletConfig == null)
            return "{}";
        Enumeration<String> initParameterNames = servletConfig.getInitParameterNames();
        return Collections.list(initParameterNames).stream().map(
                (k) -> k + "=" + servletConfig.getInitParameter(k)
        ).collect(
                Collectors.joining(", ", "{", "}")
        );
    }

    /**
     * A vavr map that doGet converts to a Java map for Velocity; overriding subclasses can add
     * entries.
     */
    protected HashMap<String, Object> velocityParams(HttpServletRequest request) {
        return HashMap.of(
            "i18n", f.i18nResolver,
            "vt-product-identity-release-date", addOnReleaseDate(),
            "vt-product-logo-url", productLogoUrl()
        );
    }

    private String addOnReleaseDate() {
        User user = AuthenticatedUserThreadLocal.get();
        // Format the date with the user's own date format preferences.
        ConfluenceUserPreferences confluenceUserPreferences = f.userAccessor.getConfluenceUserPreferences(user);
        // The formatter follows the current user's date-format preferences, using the global
        // format settings and locale.
        DateFormatter dateFormatter = confluenceUserPreferences.getDateFormatter(f.formatSettingsManager, f.localeManager);
        return dateFormatter.format(VividTraceForConfluenceProductIdentity.RELEASE_DATE.toDate());
    }

    private String productLogoUrl() {
        // Produces the context path followed by /download/resources/<plugin
        // key>/images/add-on-logo-144x144.png; with context path /confluence the URL starts
        // /confluence/download/resources/.
        return
            new StringBuilder()
            .append(f.getContextPath())
            .append("/download/resources/").append(VividTraceForConfluenceProductIdentity.ATLASSIAN_PLUGIN_KEY)
            .append("/images/add-on-logo-144x144.png")
            .toString();
    }

}
