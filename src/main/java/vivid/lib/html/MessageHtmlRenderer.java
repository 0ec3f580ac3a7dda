/*
 * Renders a Message as HTML: an empty div with a fresh id plus an inline script that passes the
 * Message's JSON and that id to a client-side messages view. The id is random per call, so several
 * rendered messages on one page do not share a mount point.
 */
package vivid.lib.html;

import java.io.IOException;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;

import vivid.lib.messages.Message;
import vivid.lib.messages.VTE19InternalError;

public class MessageHtmlRenderer {
    private MessageHtmlRenderer() { }

    public static String renderMessage(Message message) {
        try {
            final String mountPointElementId = "vt-message-container-" + UUID.randomUUID();
            // Escape "</" so that message text cannot close the surrounding script element.
            final String messageJSON = (new ObjectMapper()).writeValueAsString(message).replace("</", "<\\/");

            StringBuilder html = (new StringBuilder())
                    .append("<div>")
                    .append("<div id=\"").append(mountPointElementId).append("\"></div>\n")
                    .append("<script type=\"text/javascript\">\n")
                    .append("vivid.trace.views.messages.messages_view_direct([")
                    .append(messageJSON)
                    .append("], \"").append(mountPointElementId).append("\");\n")
                    .append("</script>\n")
                    .append("</div>\n");

            return html.toString();
        } catch (IOException e) {
            // On a serialization failure the fallback is the toString form of a hardcoded VTE-19
            // message, not HTML.
            return VTE19InternalError.hardcodedMessage(e).toString();
        }
    }
}
