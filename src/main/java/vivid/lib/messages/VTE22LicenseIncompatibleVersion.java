/*
 * Builds the coded error message for an incompatible license version. The text is resolved from a
 * fixed key without arguments, so the caller's supplementary message reaches the result only as
 * the supplementary-message detail.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE22LicenseIncompatibleVersion extends CodedMessage {

  private static final String I18N_KEY = "vivid.trace.error.vte-22-license-incompatible-version";
  /**
   * Sole private instance supplying type and code to the static factory.
   */
  private static final VTE22LicenseIncompatibleVersion M = new VTE22LicenseIncompatibleVersion();

  private VTE22LicenseIncompatibleVersion() {
  }

  public static Message message(final Option<I18nResolver> i18nResolver, final String supplementaryMessage) {
    return new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver, I18N_KEY))
        .code(M.getMessageCode())
        .addDetail("supplementary-message", supplementaryMessage)
        .build();
  }

}
