/*
 * Builds the coded error message for a failed call to a service reached through an application
 * link. The builder method fills the localized text with the link's name and display URL and
 * attaches the description, the link id and name, an optional authentication URL and an optional
 * JSON dump of the response; message simply builds that builder. The two private helpers turn the
 * response into that JSON, falling back to exception text so that a failure while describing the
 * response still yields a detail.
 */
package vivid.lib.messages;

import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import io.vavr.collection.HashMap;
import io.vavr.control.Option;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

import vivid.lib.I18n;

public class VTE35CouldNotContactServiceThroughApplicationLink extends CodedMessage {

  private static final String I18N_KEY =
      "vivid.trace.error.vte-35-could-not-contact-service-through-application-link";
  private static final VTE35CouldNotContactServiceThroughApplicationLink M =
      new VTE35CouldNotContactServiceThroughApplicationLink();

  private VTE35CouldNotContactServiceThroughApplicationLink() {
  }

  /**
   * Returns the builder unbuilt so callers can add to it before building.
   */
  public static Message.MessageBuilder builder(final Option<I18nResolver> i18nResolver,
      final ReadOnlyApplicationLink applicationLink,
      final String description,
      final Option<Response> response,
      final Option<String> authenticationUrl) {
    return new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver,
        I18N_KEY,
        applicationLink.getName(),
        applicationLink.getDisplayUrl().toString()))
        .addDetail("supplementary-message", description)
        .addDetail("application-id", applicationLink.getId().toString())
        .addDetail("application-name", applicationLink.getName())
        .addOptionalDetail("authentication-url", authenticationUrl)
        .addOptionalDetail("response-json", responseToJsonAsString(response))
        .code(M.getMessageCode());
  }

  public static Message message(final Option<I18nResolver> i18nResolver,
                                final ReadOnlyApplicationLink applicationLink,
                                final String description,
                                final Option<Response> response,
                                final Option<String> authenticationUrl) {
    return builder(i18nResolver, applicationLink, description, response, authenticationUrl)
        .build();
  }

  /**
   * Yields none when there is no response; otherwise a JSON object with status-code, headers and
   * body, e.g. a 401 reply gives a string containing "status-code":401.
   */
  private static Option<String> responseToJsonAsString(final Option<Response> responseOption) {
    if (responseOption.isEmpty()) {
      return Option.none();
    }
    Response response = responseOption.get();
    // The vavr map is converted to a java.util.Map, the form Jackson's ObjectMapper writes as a
    // plain JSON object.
    Map<String, Object> data = HashMap.<String, Object>of(
        "status-code", response.getStatusCode(),
        "headers", response.getHeaders(),
        "body", bodyAsString(response)
    ).toJavaMap();
    try {
      ObjectMapper mapper = new ObjectMapper();
      return Option.of(mapper.writeValueAsString(data));
    } catch (IOException e) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      return Option.of(e.getMessage() + "\n" + sw);
    }
  }

  /**
   * Reading the body can fail; the exception message then replaces the body rather than aborting
   * the whole message.
   */
  private static String bodyAsString(final Response response) {
    try {
      return response.getResponseBodyAsString();
    } catch (ResponseException e) {
      return e.getMessage();
    }
  }

}
