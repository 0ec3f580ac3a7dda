/*
 * Sends the browser to a destination chosen by a fixed key parameter, so callers cannot supply an
 * arbitrary URL. doGet looks the key up in a map of handlers and calls the match with the request
 * and response. The "i18n" handler takes the target URL from a localised message, and the
 * "view-in-trace-studio" handler builds a Trace Studio URL on the Jira application linked to an
 * embedded view. Each failure is written to the response as an error message rather than thrown.
 */
package vivid.trace.confluence.servlets;

import com.atlassian.applinks.api.ReadOnlyApplicationLink;

import io.vavr.Function2;
import io.vavr.collection.HashMap;
import io.vavr.collection.Map;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import vivid.lib.Strings;
import vivid.lib.messages.Message;
import vivid.lib.messages.MessageSet;
import vivid.lib.messages.VTE19InternalError;
import vivid.lib.servlets.ServletResponseAdapter;
import vivid.lib.servlets.Servlets;
import vivid.polypara.annotation.Constant;
import vivid.trace.confluence.ao.EmbeddedViewAO;
import vivid.trace.confluence.components.EmbeddedViews;
import vivid.trace.confluence.components.Factory;
import vivid.trace.confluence.components.JiraCommunicator;
import vivid.trace.confluence.components.Validation;

/**
 * A simple servlet that redirects based on a RedirectServletKey
 * <br><br>
 * Expects the RedirectServletKey as the content of the "key" parameter
 */
public class RedirectServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Constant private static final String
            KEY_PARAMETER_KEY = "key",
            VALUE_PARAMETER_KEY = "value";

    /**
     * Used to look up the embedded view named by the value parameter.
     */
    private final EmbeddedViews embeddedViews;
    private final Factory f;
    /**
     * Resolves the embedded view's application link id to a link.
     */
    private final JiraCommunicator jiraCommunicator;

    public RedirectServlet(EmbeddedViews embeddedViews, Factory factory, JiraCommunicator jiraCommunicator) {
        this.embeddedViews = embeddedViews;
        this.f = factory;
        this.jiraCommunicator = jiraCommunicator;
    }

    /**
     * Redirect to the URL given by a confluence-translatable messages key.
     * <br>
     * The "value" request parameter holds the i18n key; `/trace/redirect-servlet?key=i18n&value=<i18n-key>`
     */
    private Object i18nKeyUrlValue(HttpServletRequest request, HttpServletResponse response) {
        // The message text is trimmed, so surrounding whitespace in the translation does not reach
        // the Location header; a null text stays null and is caught by the blank check.
        String i18nKey = request.getParameter(VALUE_PARAMETER_KEY),
               urlValueRaw = f.i18nResolver.getText(i18nKey),
               urlValue = urlValueRaw != null ? urlValueRaw.trim() : null;

        // A blank or missing URL gives 400 with a message naming both the key and the value it
        // produced.
        if(Strings.isBlank(urlValue)) {
            Servlets.responseWithMessage(
                    response, Response.Status.BAD_REQUEST, VTE19InternalError.message(
                            f.i18nResolverOption,
                            "URL value '" + urlValue + "' of i18n key '" + i18nKey + "' is blank or null when attempting to redirect"
                    ));
        }
        else try {
            // The container resolves a relative URL against the request URL before sending the
            // redirect.
            response.sendRedirect(urlValue);
        } catch (IOException e) {
            Servlets.responseWithMessage(
                    response, Response.Status.BAD_REQUEST,
                    VTE19InternalError.message(
                            f.i18nResolverOption,
                            "Exception while attempting to send redirect to URL '" + urlValue + "'", e
                    ));
        }
        // The return value is not used by doGet; the response has already been written.
        return null;
    }

    /**
     * Redirect to the embedded view's trace in Trace Studio on the linked Jira application.
     * <br>
     * The "value" request parameter holds the embedded view ID; `/trace/redirect-servlet?key=view-in-trace-studio&value=<embedded-view-id>`
     */
    private Object viewInTraceStudio(HttpServletRequest request, HttpServletResponse response) {
        String value = request.getParameter(VALUE_PARAMETER_KEY);
        // The response adapter is handed to validation; a Left carries no value, and this method
        // writes nothing further in that case.
        Either<Void, EmbeddedViewAO> embeddedViewOrResponse =
                Validation.validateEmbeddedViewByRawId(value, new ServletResponseAdapter(response), embeddedViews, f);

        if( embeddedViewOrResponse.isLeft() )
            return null;

        EmbeddedViewAO embeddedViewAO = embeddedViewOrResponse.get();

        Either<Message,ReadOnlyApplicationLink>
                linkOrMessage = jiraCommunicator.applicationLinkFromId(embeddedViewAO.getApplicationLinkId(), f.i18nResolver.getText("vivid.trace.phrase.named-confluence-macro", "Trace"));
        if( linkOrMessage.isLeft() ) {
            Servlets.responseWithMessage(response, Response.Status.BAD_REQUEST, linkOrMessage.getLeft());
            return null;
        }
        ReadOnlyApplicationLink readOnlyApplicationLink = linkOrMessage.get();

        // The target is the link's display URL plus /secure/trace/?trace= and the view's object
        // id.
        String url = readOnlyApplicationLink.getDisplayUrl().toString() + "/secure/trace/?trace=" + embeddedViewAO.getObjectId();
        try {
            response.sendRedirect(url);
        } catch (IOException e) {
            Servlets.responseWithMessage(
                    response, Response.Status.BAD_REQUEST,
                    VTE19InternalError.message(
                            f.i18nResolverOption,
                            "Exception while attempting to send redirect to URL '" + url + "'", e
                    ));
        }
        return null;
    }

    /**
     * Map{ key --> (request, response) -> a }
     */
    private final Map<String, Function2<HttpServletRequest, HttpServletResponse, Object>>
            handlers = HashMap.of(
            "i18n", Function2.of(this::i18nKeyUrlValue),
            "view-in-trace-studio", Function2.of(this::viewInTraceStudio)
    );

    /**
     * Check that the key is a valid RedirectServletKey, which prevents specifying a completely arbitrary redirect URL.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String key = request.getParameter(KEY_PARAMETER_KEY);

        Option<Function2<HttpServletRequest, HttpServletResponse, Object>>
                maybeHandler = handlers.get(key);

        if( maybeHandler.isDefined() ) {
            // The handler writes the whole response itself; its return value is discarded.
            maybeHandler.get().apply(request, response);
        } else {
            // An unknown or missing key renders an error message page instead of redirecting.
            Servlets.renderMessagesToServletResponse(
                    response, MessageSet.of(VTE19InternalError.message(f.i18nResolverOption, "Unknown redirect key '" + key + "'"))
            );
        }
    }

}
