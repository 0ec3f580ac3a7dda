/*
 * Shared servlet helpers. One renders a Velocity template to the response, first checking that the
 * template loads and replying 500 with a message if it does not. The other applies a Confluence
 * access permission and redirects to the login page when the check fails.
 */
package vivid.trace.confluence.servlets;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.seraph.util.RedirectUtils;

import io.vavr.control.Option;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import vivid.lib.Http;
import vivid.lib.messages.VTE19InternalError;
import vivid.lib.servlets.Servlets;
import vivid.trace.confluence.components.ConfluenceAccessPermission;
import vivid.trace.confluence.components.Factory;

/**
 * Static helpers for servlets: Velocity template rendering and permission checks.
 */
public class Static {
    /**
     * Only static members; the private constructor prevents instances.
     */
    private Static() {}

    public static void renderVelocityTemplateToServletResponse(HttpServletResponse response, Map<String, Object> velocityParams, String velocityTemplateFilename)
            throws IOException
    {
        try {
            // Called only to check that the template can be loaded; the result is discarded.
            VelocityUtils.getTemplate(velocityTemplateFilename);
        } catch (Exception e) {
            Servlets.responseWithMessage(
                    response, Response.Status.INTERNAL_SERVER_ERROR,
                    VTE19InternalError.message(Option.none(), "Could not get template file: " + velocityTemplateFilename, e)
            );
            return;
        }

        String output = VelocityUtils.getRenderedTemplate(velocityTemplateFilename, velocityParams);

        // Output
        response.setContentType(Http.CONTENT_TYPE_TEXT_HTML);
        response.getWriter().print(output);
    }

    /**
     * Assert the current user satisfies the given Confluence access permission.
     * On failure, send a redirect to the login page.
     * @return true when permission is granted; false, otherwise.
     */
    static boolean requireConfluencePermission(ConfluenceAccessPermission confluenceAccessPermission, HttpServletRequest request, HttpServletResponse response, Factory f)
            throws IOException
    {
        // The permission object supplies a function that checks the current user through the
        // permission manager. On failure, the login URL is built from the current request, and the
        // caller must write nothing more.
        boolean satisfiesPermissionRequirement = confluenceAccessPermission.assertPermissionFunction.apply(f.permissionManager);
        if (!satisfiesPermissionRequirement)
            response.sendRedirect(RedirectUtils.getLoginUrl(request));
        return satisfiesPermissionRequirement;
    }
}
