/*
 * Builds the coded error message for a license-format failure, with localized text from a fixed
 * key and the caller's supplementary message attached as a named detail.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE21LicenseFormat extends CodedMessage {

  private static final String I18N_KEY = "vivid.trace.error.vte-21-license-format";
  /**
   * Sole instance, held so the static factory can reach the inherited type and code getters.
   */
  private static final VTE21LicenseFormat M = new VTE21LicenseFormat();

  private VTE21LicenseFormat() {
  }

  public static Message message(final Option<I18nResolver> i18nResolver, final String supplementaryMessage) {
    return new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver, I18N_KEY))
        .code(M.getMessageCode())
        .addDetail("supplementary-message", supplementaryMessage)
        .build();
  }

}
