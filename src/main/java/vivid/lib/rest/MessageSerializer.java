package vivid.lib.rest;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

import vivid.lib.messages.Message;

/**
 * Writes a message as one JSON object of its details (type, message, code and the rest), sorted by
 * key.
 */
public class MessageSerializer extends JsonSerializer<Message> {
    @Override
    public void serialize(Message message, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeStartObject();
        for (Map.Entry<String, String> detail : new TreeMap<>(message.getDetails()).entrySet()) {
            generator.writeStringField(detail.getKey(), detail.getValue());
        }
        generator.writeEndObject();
    }
}
