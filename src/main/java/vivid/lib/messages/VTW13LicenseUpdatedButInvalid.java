/*
 * Builds the coded message for a license that was updated yet is invalid, using a key under the
 * warning namespace. No arguments or details are added, and type and code come from the one
 * private instance.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTW13LicenseUpdatedButInvalid extends CodedMessage {

  private static final String I18N_KEY =
      "vivid.trace.warning.vtw-13-license-updated-but-invalid";

  private static final VTW13LicenseUpdatedButInvalid M = new VTW13LicenseUpdatedButInvalid();
  private VTW13LicenseUpdatedButInvalid() {
  }

  public static Message message(final Option<I18nResolver> i18nResolver) {
    return new Message.MessageBuilder(M.getMessageType(),
        I18n.getText(i18nResolver, I18N_KEY))
        .code(M.getMessageCode())
        .build();
  }
}
