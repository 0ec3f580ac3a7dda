/*
 * Implements ResponseAdapter by writing a message directly into a wrapped HttpServletResponse
 * rather than returning a response object, so the result is always null. The status is set first,
 * then the message is rendered as JSON through Servlets. A write failure is logged instead of
 * thrown, so the caller sees no error and the status stays as set.
 */
package vivid.lib.servlets;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vivid.lib.ResponseAdapter;
import vivid.lib.messages.Message;
import vivid.lib.messages.MessageSet;

public class ServletResponseAdapter implements ResponseAdapter<Void> {

  static private final Logger log = LoggerFactory.getLogger(ServletResponseAdapter.class);

  private final HttpServletResponse response;

  public ServletResponseAdapter(HttpServletResponse response) {
    this.response = response;
  }

  @Override
  public Void responseWithMessage(Response.Status status, Message message) {
    // Set before the body is written, because a servlet response that has been committed by
    // writing ignores later status changes.
    response.setStatus(status.getStatusCode());
    try {
      Servlets.renderMessagesToServletResponse(response, MessageSet.of(message));
    } catch (IOException e) {
      log.error("Encountered an exception while attempting to write message as servlet response: " +
              "Message = {}. Exception = {}.", message, e.getMessage() + "\n" +
              Arrays.toString(e.getStackTrace()));
    }
    return null;
  }
}
