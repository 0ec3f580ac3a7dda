/*
 * Builds the coded Jira-communication error message. It carries only the localized text for its
 * fixed key plus the type and code from a single private instance; no caller data enters it.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE24JiraCommunicationError extends CodedMessage {

  private static final String I18N_KEY =
      "vivid.trace.error.vte-24-jira-communication-error";
  private static final VTE24JiraCommunicationError M =
      new VTE24JiraCommunicationError();

  private VTE24JiraCommunicationError() {
  }

  public static Message message(final Option<I18nResolver> i18nResolver) {
    return new Message.MessageBuilder(M.getMessageType(),
        I18n.getText(i18nResolver, I18N_KEY))
        .code(M.getMessageCode())
        .build();
  }
}
