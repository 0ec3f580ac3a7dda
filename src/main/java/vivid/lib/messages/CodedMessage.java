/*
 * Derives a message code and type from the subclass's simple name, so every coded message class
 * must start with VTE or VTW followed by digits. Subclasses call this constructor once to build a
 * static instance that their factory methods read the code and type from.
 */
package vivid.lib.messages;

import io.vavr.control.Option;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CodedMessage {
    /**
     * Matched at the start of the simple name, e.g. "VTE19InternalError" yields groups "VTE" and
     * "19".
     */
    private static final Pattern CODED_MESSAGE_CLASSNAME_PREFIX = Pattern.compile("^(VTE|VTW)([\\d]+)");

    private final String messageCode;
    private final MessageType messageType;

    protected CodedMessage() {
        final String simpleClassName = this.getClass().getSimpleName();
        final Matcher m = CODED_MESSAGE_CLASSNAME_PREFIX.matcher(simpleClassName);

        if (!m.find()) {
            // Subclasses build this in a static field, so a badly named class fails while its
            // static initializer runs.
            throw new ExceptionInInitializerError(VTE19InternalError.message(
                    Option.none(),
                    "Cannot determine the message code and type from class name: "
                            + simpleClassName
            ).getMessage());
        }

        final String discriminator = m.group(1);
        final String serial = m.group(2);

        // The pattern is case-sensitive, so only "VTE" reaches here as an error and any other
        // match is "VTW", a warning.
        if (discriminator.compareToIgnoreCase("VTE") == 0) {
            this.messageType = MessageType.ERROR;
        } else {
            this.messageType = MessageType.WARNING;
        }

        // E.g. "VTE" and "19" give "VTE-19".
        this.messageCode = discriminator + "-" + serial;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
