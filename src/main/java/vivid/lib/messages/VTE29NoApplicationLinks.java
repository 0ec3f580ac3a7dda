/*
 * Builds the coded no-application-links error message, formatting the product name and the
 * supplementary message into the localized text.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE29NoApplicationLinks extends CodedMessage {

  private static final String I18N_KEY = "vivid.trace.error.vte-29-no-application-links";
  private static final VTE29NoApplicationLinks M = new VTE29NoApplicationLinks();

  private VTE29NoApplicationLinks() {
  }

  public static Message message(final Option<I18nResolver> i18nResolver,
                                final String productName,
                                final String supplementaryMessage) {
    // The supplementary message is used twice, as the second format argument and again as a named
    // detail, so it is available both in the text and on its own.
    return new Message.MessageBuilder(M.getMessageType(),
        I18n.getText(i18nResolver, I18N_KEY, productName, supplementaryMessage))
        .addDetail("supplementary-message", supplementaryMessage)
        .code(M.getMessageCode())
        .build();
  }

}
