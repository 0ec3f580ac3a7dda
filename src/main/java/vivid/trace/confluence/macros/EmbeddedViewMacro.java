/*
 * Confluence macro that shows a stored embedded view in a page as an iframe. execute first
 * requests the page resources, then resolves the macro's view ID through Validation, with an
 * adapter that keeps the error Message. It then checks that the view's application link exists
 * through JiraCommunicator. Any failure is rendered as message HTML instead of the iframe. In the
 * editor, getImagePlaceholder points Confluence at the REST endpoint that draws an SVG for the
 * same view ID.
 */
package vivid.trace.confluence.macros;

import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.DefaultImagePlaceholder;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.GeneralUtil;

import io.vavr.control.Either;

import java.util.Map;

import vivid.lib.html.MessageHtmlRenderer;
import vivid.lib.messages.Message;
import vivid.polypara.annotation.Constant;
import vivid.trace.confluence.VividTraceForConfluenceProductIdentity;
import vivid.trace.confluence.ao.EmbeddedViewAO;
import vivid.trace.confluence.components.EmbeddedViews;
import vivid.trace.confluence.components.Factory;
import vivid.trace.confluence.components.JiraCommunicator;
import vivid.trace.confluence.components.Validation;

/**
 * Macro used to render a Trace in a Confluence page
 */
public class EmbeddedViewMacro
        implements Macro,
                   EditorImagePlaceholder {

    /**
     * Fully qualified web resource key, formed as the plugin key, a colon, and the resource module
     * name.
     */
    private static final String
            VIEW_WEB_RESOURCE =
                    VividTraceForConfluenceProductIdentity.ATLASSIAN_PLUGIN_KEY + ":" +
                    "embedded-view-macro-resources";

    /**
     * Reuses the REST path parameter name, so the macro parameter and the placeholder URL's ID
     * refer to the same embedded view ID.
     */
    @Constant
    private static final String
            EMBEDDED_VIEW_ID_PARAMETER_KEY =
                    Validation.EMBEDDED_VIEW_ID_PATH_PARAM;

    private final EmbeddedViews embeddedViews;

    private final Factory f;

    private final JiraCommunicator jiraCommunicator;

    /**
     * Collaborators are supplied through the constructor and kept for every execute and
     * placeholder call.
     */
    public EmbeddedViewMacro(EmbeddedViews embeddedViews,
                             Factory factory,
                             JiraCommunicator jiraCommunicator) {
        this.embeddedViews = embeddedViews;
        this.f = factory;
        this.jiraCommunicator = jiraCommunicator;
    }

    /**
     * Executes the Trace macro
     */
    @Override
    public String execute(Map<String, String> parameters,
                          String body,
                          ConversionContext conversionContext)
            throws MacroExecutionException {
        // Ensure CSS and JS are included in the page
        f.pageBuilderService.assembler()
                            .resources()
                            .requireWebResource(VIEW_WEB_RESOURCE);
        // Get trace macro parameters
        String embeddedViewId = parameters.get(EMBEDDED_VIEW_ID_PARAMETER_KEY);
        // Find the embedded view
        Either<Message, EmbeddedViewAO> embeddedViewOrResponse =
                Validation.validateEmbeddedViewByRawId(
                        embeddedViewId,
                        (s, m) -> m,
                        embeddedViews,
                        f);
        // The adapter lambda ignores the status and returns the message unchanged, so the Left
        // here is a Message, whether from a non-integer ID or an unknown view, and it is shown in
        // place of the trace.
        if(embeddedViewOrResponse.isLeft()) {
            return MessageHtmlRenderer.renderMessage(
                    embeddedViewOrResponse.getLeft());
        }
        // Find JIRA identified by the application link ID
        String applicationLinkId = embeddedViewOrResponse.get()
                                                         .getApplicationLinkId();
        // The link is looked up only to confirm that it can be resolved. The localized macro name
        // ("Trace") is passed so that any failure message can say which macro raised it.
        Either<Message, ReadOnlyApplicationLink> linkOrMessage =
                jiraCommunicator.applicationLinkFromId(
                        applicationLinkId,
                        f.i18nResolver.getText(
                                "vivid.trace.phrase.named-confluence-macro",
                                "Trace"));
        // If application link was not found, return the message
        if(linkOrMessage.isLeft()) {
            return MessageHtmlRenderer.renderMessage(
                    linkOrMessage.getLeft());
        }
        // Otherwise render the trace macro
        return renderTrace(embeddedViewOrResponse.get(), f);

    }

    /**
     * @return BodyType.NONE, this macro doesn't support a body
     */
    @Override
    public BodyType getBodyType() {
        // With no body, Confluence passes no body content; execute ignores its body argument.
        return BodyType.NONE;
    }

    /**
     * @return OutputType.BLOCK, the OutputType of this macro
     */
    @Override
    public OutputType getOutputType() {
        // Block output makes the iframe render as its own block, not inline with text.
        return OutputType.BLOCK;
    }

    /**
     * Renders the trace macro
     *
     * @param embeddedViewAO    trace view configuration
     */
    private static String renderTrace(EmbeddedViewAO embeddedViewAO,
                                      Factory f) {
        // The iframe loads the trace through the plugin's application-link proxy servlet. For
        // context path "/wiki", link ID "abc" and object ID "7", the src is
        // "/wiki/plugins/servlet/<plugin
        // key>/applinks/proxy?vt-proxy-inject=true&vt-proxy-app-link-id=abc&vt-proxy-path=plugins/servlet/vivid.trace/trace-standalone-html/7".
        // Both IDs are URL-encoded so that reserved characters cannot break the query string.
        return "<iframe class=\"vt-relation-graph\" " +
                "src=\"" +
                f.getContextPath() +
                "/plugins/servlet/" +
                VividTraceForConfluenceProductIdentity.ATLASSIAN_PLUGIN_KEY + "/applinks/proxy" +
                "?vt-proxy-inject=true" +
                "&vt-proxy-app-link-id=" +
                GeneralUtil.urlEncode(embeddedViewAO.getApplicationLinkId()) +
                "&vt-proxy-path=" +
                "plugins/servlet/vivid.trace/" +
                "trace-standalone-html/" +
                GeneralUtil.urlEncode(embeddedViewAO.getObjectId()) +
                "\"" +
                "></iframe>\n";
    }

    /**
     * The raw ID is URL-encoded into the REST path "embedded-view/{id}/svg", which
     * EmbeddedViewResource serves. It is not validated here, so a bad ID is reported by that
     * endpoint's error response rather than by this method.
     */
    @Override
    public ImagePlaceholder getImagePlaceholder(Map<String, String> parameters,
                                                ConversionContext context) {
        String embeddedViewId = parameters.get(EMBEDDED_VIEW_ID_PARAMETER_KEY);
        return new DefaultImagePlaceholder(
                f.getContextPath() +
                "/rest/vivid-trace/1/embedded-view/" +
                GeneralUtil.urlEncode(embeddedViewId) +
                "/svg",
                false,
                null);
    }

}
