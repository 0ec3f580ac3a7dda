/*
 * Immutable message with a type, an optional code and a string map of details, created through a
 * builder. The builder also records the type, text and code as details under "type", "message" and
 * "code", so the details map alone carries everything a serializer or a client view needs.
 */
package vivid.lib.messages;

import io.vavr.control.Option;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import vivid.lib.rest.MessageSerializer;

@JsonSerialize(using = MessageSerializer.class)
public class Message {
    public static class MessageBuilder {
        private final MessageType type;
        private Option<String> codeOption = Option.none();
        private final Map<String, String> details = new HashMap<>();

        public MessageBuilder(MessageType type, String message) {
            this.type = type;
            // The type and text are stored as details so they are serialized with the rest.
            this.addDetail("type", type.toString());
            this.addDetail("message", message);
        }

        public MessageBuilder addDetail(final String detailKey, final String detailValue) {
            // A repeated key replaces the earlier value.
            details.put(detailKey, detailValue);
            return this;
        }

        /**
         * Absent values add nothing, so the key is left out rather than mapped to null.
         */
        public MessageBuilder addOptionalDetail(final String detailKey, final Option<String> detailOptionalValue) {
            if (detailOptionalValue.isDefined()) {
                details.put(detailKey, detailOptionalValue.get());
            }
            return this;
        }

        /**
         * Stores the code both as an Option and as a "code" detail.
         */
        public MessageBuilder code(String code) {
            this.codeOption = Option.of(code);
            this.addDetail("code", code);
            return this;
        }

        public Message build() {
            return new Message(this);
        }
    }

    private Message(MessageBuilder builder) {
        this.type = builder.type;
        this.codeOption = builder.codeOption;
        // This is a read-only view over the builder's map, so further calls on the same builder
        // after build() change what the Message shows.
        this.details = Collections.unmodifiableMap(builder.details);
    }

    public static Message of(final MessageType type, final String message) {
        return (new MessageBuilder(type, message)).build();
    }

    private final Option<String> codeOption;
    private final Map<String, String> details;
    private final MessageType type;

    public Option<String> getCodeOption() {
        return codeOption;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public String getMessage() {
        // Reads the text stored under "message" by the builder.
        return details.get("message");
    }

    public MessageType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "vivid.lib.messages.Message{"
                + "codeOption=" + codeOption
                + ", details=" + details
                + ", type=" + type
                + '}';
    }
}
