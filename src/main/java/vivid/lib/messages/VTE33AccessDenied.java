/*
 * Builds the coded access-denied error message for one specific item, naming the item by a
 * translatable label and its id.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE33AccessDenied extends CodedMessage {

  private static final String I18N_KEY =
      "vivid.trace.error.vte-33-access-denied";
  private static final VTE33AccessDenied M = new VTE33AccessDenied();

  private VTE33AccessDenied() {
  }

  public static Message message(
      final Option<I18nResolver> i18nResolver,
      final String itemI18nKey,
      final String itemId
  ) {
    // The item key is resolved first with the same resolver, so the outer text receives the
    // localized item label rather than the raw key, followed by the id.
    return new Message.MessageBuilder(
        M.getMessageType(),
        I18n.getText(i18nResolver,
            I18N_KEY,
            I18n.getText(i18nResolver, itemI18nKey),
            itemId))
        .code(M.getMessageCode()).build();
  }
}
