/*
 * Builds the coded XSRF-validation-failure error message from a fixed key, with no arguments or
 * details.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE34InvalidXSRFToken extends CodedMessage {

  /**
   * Public code text; the factory below still takes its code from the inherited getMessageCode.
   */
  public static final String MESSAGE_CODE = "VTE-34";
  private static final String I18N_KEY = "vivid.trace.error.vte-34-xsrf-validation-failed";
  private static final VTE34InvalidXSRFToken M = new VTE34InvalidXSRFToken();

  private VTE34InvalidXSRFToken() {
 }

  public static Message message(final Option<I18nResolver> i18nResolver) {
    return new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver, I18N_KEY))
        .code(M.getMessageCode())
        .build();
  }
}
