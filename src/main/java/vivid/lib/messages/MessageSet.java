/*
 * Mutable ordered collection of Messages that callers fill, merge, filter by MessageType and turn
 * into text or a code-to-text map. An absent Option set can be passed to addMessageTo so optional
 * reporting needs no null checks. Entries keep insertion order, duplicates included.
 */
package vivid.lib.messages;

import io.vavr.collection.HashMap;
import io.vavr.collection.Stream;
import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.codehaus.jackson.annotate.JsonIgnore;

public class MessageSet implements Iterable<Message> {
    public static MessageSet of(final Message message) {
        final MessageSet ms = new MessageSet();
        ms.add(message);
        return ms;
    }

    public void add(final Message message) {
        messages.add(message);
    }

    public void addAll(final MessageSet anotherMessages) {
        // Appends in the other set's order; passing this same set would modify the list while
        // iterating it.
        for (Message aPresentMessage : anotherMessages) {
            messages.add(aPresentMessage);
        }
    }

    public static void addMessageTo(Option<MessageSet> messageSetOption, final Message message) {
        // Does nothing when no set is given.
        if (messageSetOption.isDefined()) {
            messageSetOption.get().add(message);
        }
    }

    /**
     * Matches messages whose type is among the types given at construction.
     */
    private static class MessageTypePredicate implements Predicate<Message> {
        private final EnumSet<MessageType> soughtTypes = EnumSet.noneOf(MessageType.class);

        MessageTypePredicate(MessageType... types) {
            soughtTypes.addAll(Arrays.asList(types));
        }

        @Override
        public boolean test(Message input) {
            MessageType type = input.getType();
            return soughtTypes.contains(type);
        }
    }

    public MessageSet() { }

    /**
     * Public and mutable, so callers may change the list directly.
     */
    public final List<Message> messages = new ArrayList<>();

    /**
     * Every message needs a code, since get on an empty code Option throws; messages sharing a
     * code keep only the last one's text.
     */
    public Map<String, String> asMap() {
        return Stream
                .ofAll(messages)
                .foldLeft(
                        HashMap.<String, String>empty(),
                        (map, message) -> map.put(message.getCodeOption().get(), message.getMessage())
                )
                .toJavaMap();
    }

    @JsonIgnore
    public boolean isEmpty() {
        return messages.isEmpty();
    }

    @Override
    public Iterator<Message> iterator() {
        return messages.iterator();
    }

    /**
     * Joins the texts of matching messages in list order, e.g. two errors "a" and "b" joined on ";
     * " give "a; b"; no matches give an empty string.
     */
    public String joinMessagesOfTypes(String on, MessageType types) {
        return String.join(
                on,
                Stream
                        .ofAll(messages)
                        .filter(new MessageTypePredicate(types))
                        .map(Message::getMessage)
        );
    }

    /**
     * True if at least one message has any of the given types.
     */
    public boolean hasMessagesOfTypes(MessageType... types) {
        return messages.stream().anyMatch(new MessageTypePredicate(types));
    }
}
