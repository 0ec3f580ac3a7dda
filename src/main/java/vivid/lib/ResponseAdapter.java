/*
 * Turns an HTTP status and a Message into a caller-chosen response type.
 */
package vivid.lib;

import javax.ws.rs.core.Response;

import vivid.lib.messages.Message;

public interface ResponseAdapter<R> {
    R responseWithMessage(Response.Status status, Message message);
}
