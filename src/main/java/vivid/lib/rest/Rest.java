/*
 * Static helpers that build JAX-RS responses, plus shared status description texts for API
 * documentation. Each builder ends in responseWithEntity or responseWithNoContent, and both of
 * those attach a no-store, no-cache Cache-Control header. Message responses are a JSON object
 * whose one entry, under MESSAGES_KEY, holds the list of messages. toVTE19 turns an exception into
 * such a response with status 500.
 */
package vivid.lib.rest;

import io.vavr.collection.List;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import vivid.lib.messages.Message;
import vivid.lib.messages.VTE19InternalError;
import vivid.polypara.annotation.Constant;

public class Rest {
    public static final String HTTP_200_OK_DESCRIPTION_REPLYING_WITH_DATA =
            "Request succeeded: Replying with data";
    public static final String HTTP_200_OK_DESCRIPTION_CHANGES =
            "Request succeeded: Changes were effected idempotently";
    /**
     * Same wording as the 200 "changes" description, because both statuses report an idempotent
     * change.
     */
    public static final String HTTP_204_NO_CONTENT_DESCRIPTION =
            "Request succeeded: Changes were effected idempotently";
    public static final String HTTP_400_BAD_REQUEST_DESCRIPTION =
            "Request could not be interpreted, contained invalid or unusable data, " +
                    "or product license is invalid, or some other condition";
    public static final String HTTP_401_UNAUTHORIZED_DESCRIPTION =
            "Authentication is required to proceed";
    public static final String HTTP_403_FORBIDDEN_DESCRIPTION =
            "Refusing access to requested resource, perhaps due to insufficient privilege " +
                    "(Caller is assumed to know that the resource might exist)";
    public static final String HTTP_404_NOT_FOUND_DESCRIPTION =
            "Requested resource was not found";
    public static final String HTTP_500_INTERNAL_ERROR = "Request failed due to an internal error";

    /**
     * Key of the single top-level entry in every message response body, for example {"messages": [
     * ... ]}.
     */
    @Constant public static final String MESSAGES_KEY = "messages";

    private Rest() { }

    /**
     * One instance is shared by all responses and is set up in the static block, so changing its
     * flags would affect every later response.
     */
    static private final CacheControl NEVER_CACHE;

    static {
        NEVER_CACHE = new CacheControl();
        NEVER_CACHE.setNoStore(true);
        NEVER_CACHE.setNoCache(true);
    }

    /**
     * Builds a fresh ObjectMapper per call and decodes the whole stream into T; parse and read
     * failures surface as IOException.
     */
    public static <T> T objectFromInputStream(InputStream inputStream, TypeReference<T> valueTypeRef) throws IOException {
        final ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(inputStream, valueTypeRef);
    }

    static public Response responseWithEntity(
            Response.Status status,
            String mediaType,
            Object entity) {
        return
                Response.status(status)
                        .type(mediaType)
                        .entity(entity)
                        .cacheControl(NEVER_CACHE)
                        .build();
    }

    static public Response responseWithHTMLEntity(
            Response.Status status,
            Object entity) {
        return responseWithEntity(status, "text/html", entity);
    }

    static public Response responseWithJSONEntity(
            Response.Status status,
            Object entity) {
        return responseWithEntity(status, MediaType.APPLICATION_JSON, entity);
    }

    static public Response responseWithMessage(
            Response.Status status,
            Message message) {
        // Delegates to the Iterable overload, so a single message is still sent as an array of
        // one.
        return responseWithMessage(status, Collections.singleton(message));
    }

    static public Response responseWithMessage(
            Response.Status status,
            Iterable<Message> messages) {
        // Passes a List, which Jackson writes as a JSON array, so a kept response can be serialized
        // again.
        return responseWithJSONEntity(status, Collections.singletonMap(
                MESSAGES_KEY,
                List.ofAll(messages).toJavaList()
        ));
    }

    /**
     * 204 carries no body, but still gets the no-cache header like the other builders.
     */
    static public Response responseWithNoContent() {
        return Response.status(Response.Status.NO_CONTENT).cacheControl(NEVER_CACHE).build();
    }

    static public Response toVTE19(Exception e) {
        // Wraps the exception through VTE19InternalError.hardcodedMessage and returns it as a 500
        // message response.
        return responseWithMessage(Response.Status.INTERNAL_SERVER_ERROR, VTE19InternalError.hardcodedMessage(e));
    }
}
