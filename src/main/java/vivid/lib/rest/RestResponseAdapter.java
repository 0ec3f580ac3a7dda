/*
 * Adapts the ResponseAdapter contract to JAX-RS by returning Rest's JSON messages response; the
 * stateless INSTANCE can be shared by all callers.
 */
package vivid.lib.rest;

import java.util.Collections;

import javax.ws.rs.core.Response;

import vivid.lib.ResponseAdapter;
import vivid.lib.messages.Message;

public class RestResponseAdapter implements ResponseAdapter<Response> {

  static public final RestResponseAdapter INSTANCE = new RestResponseAdapter();

  @Override
  public Response responseWithMessage(Response.Status status, Message message) {
    return Rest.responseWithMessage(status, Collections.singleton(message));
  }
}
