/*
 * Builds VTE-19 internal-error Messages, carrying a supplementary detail and optionally a stack
 * trace as details. The hardcoded variant uses fixed English text and no resolver, so it can still
 * produce a message when translation or JSON output is unavailable.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import vivid.lib.I18n;

public class VTE19InternalError extends CodedMessage {
    private static final String I18N_KEY = "vivid.trace.error.vte-19-internal-error";
    private static final VTE19InternalError M = new VTE19InternalError();

    private VTE19InternalError() { }

    public static Message message(final Option<I18nResolver> i18nResolver, final String details) {
        // No stack trace here; the details text goes under "supplementary-message".
        return (new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver, I18N_KEY)))
                .code(M.getMessageCode())
                .addDetail("supplementary-message", details)
                .build();
    }

    public static Message message(final Option<I18nResolver> i18nResolver, final String details, final Throwable t) {
        return builder(i18nResolver, details, t).build();
    }

    public static Message.MessageBuilder builder(final Option<I18nResolver> i18nResolver,
                                                 final String details,
                                                 final Throwable t) {
        return (new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver, I18N_KEY)))
                .code(M.getMessageCode())
                .addDetail("stack-trace", stackTraceAsString(t))
                .addDetail("supplementary-message", details);
    }

    /**
     * Used where no resolver is at hand, such as the HTML renderer's failure path.
     */
    public static Message hardcodedMessage(final Throwable t) {
        return (new Message.MessageBuilder(
                M.getMessageType(),
                "VTE-19: An internal error occurred. "
                        + "For support, please report the following information to Vivid Support."
        ))
                .code(M.getMessageCode())
                .addDetail("stack-trace", stackTraceAsString(t))
                .build();
    }

    /**
     * Output is the throwable's message, a newline, then the full stack trace; a null message is
     * written as "null".
     */
    private static String stackTraceAsString(final Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);

        try {
            pw.append(t.getMessage());
            pw.append("\n");
            t.printStackTrace(pw);
        } finally {
            // Closing the PrintWriter flushes all output into the StringWriter before the buffer
            // is read.
            pw.close();
        }

        try {
            sw.close();
        } catch (IOException e) {
        }

        return sw.getBuffer().toString();
    }
}
