/*
 * Builds the coded error message tied to the incompatible-users license key. One static factory
 * resolves the key's text and attaches the supplementary message as a detail, taking type and code
 * from a single private instance.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE23LicenseIncompatibleUsers extends CodedMessage {

  private static final String I18N_KEY = "vivid.trace.error.vte-23-license-incompatible-users";
  private static final VTE23LicenseIncompatibleUsers M = new VTE23LicenseIncompatibleUsers();

  private VTE23LicenseIncompatibleUsers() {
  }

  public static Message message(final Option<I18nResolver> i18nResolver, final String supplementaryMessage) {
    return new Message.MessageBuilder(M.getMessageType(), I18n.getText(i18nResolver, I18N_KEY))
        .code(M.getMessageCode())
        .addDetail("supplementary-message", supplementaryMessage)
        .build();
  }

}
