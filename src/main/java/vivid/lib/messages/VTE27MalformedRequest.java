/*
 * Builds the coded malformed-request error message. The caller's detail string is passed to the
 * resolver as a format argument, so it appears inside the localized text rather than as a separate
 * detail.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE27MalformedRequest extends CodedMessage {

  private static final String I18N_KEY = "vivid.trace.error.vte-27-malformed-request";
  private static final VTE27MalformedRequest M = new VTE27MalformedRequest();

  private VTE27MalformedRequest() {
  }

  public static Message message(final Option<I18nResolver> i18nResolver,
                                final String detail) {
    return new Message.MessageBuilder(M.getMessageType(),
        I18n.getText(i18nResolver, I18N_KEY, detail))
            .code(M.getMessageCode())
            .build();
  }
}
