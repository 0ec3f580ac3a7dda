/*
 * Static helpers that write messages as JSON into a servlet response.
 * renderMessagesToServletResponse sets the JSON content type and then serializes the MessageSet
 * with Jackson onto the response writer. responseWithMessage sets the status, renders a
 * one-message set, and logs rather than rethrows any write failure; it returns null so it can
 * stand where a Void result is expected.
 */
package vivid.lib.servlets;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vivid.lib.Http;
import vivid.lib.messages.Message;
import vivid.lib.messages.MessageSet;

public class Servlets {

  static private final Logger log = LoggerFactory.getLogger(Servlets.class);

  private Servlets() {}

  static public void renderMessagesToServletResponse(
          HttpServletResponse response,
          MessageSet messageSet) throws IOException {
    response.setContentType(Http.CONTENT_TYPE_APPLICATION_JSON);
    // Any IOException from getting the writer or serializing propagates to the caller, after the
    // content type has already been set.
    new ObjectMapper().writeValue(response.getWriter(), messageSet);
  }

  static public Void responseWithMessage(
          HttpServletResponse response,
          Response.Status status,
          Message message) {
    // Status goes first; once writing commits the response, it can no longer be changed.
    response.setStatus(status.getStatusCode());
    try {
      renderMessagesToServletResponse(response, MessageSet.of(message));
    } catch (IOException e) {
      log.error("Encountered an exception while attempting to write message as servlet response: " +
          "Message = {}. Exception = {}.", message, e.getMessage() + "\n" +
              Arrays.toString(e.getStackTrace()));
    }
    return null;
  }
}
