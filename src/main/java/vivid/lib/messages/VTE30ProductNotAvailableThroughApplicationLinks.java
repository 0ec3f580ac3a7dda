/*
 * Builds the coded error message for a product unavailable through application links. The remote
 * application name and the host application name become the first and second format arguments of
 * the localized text, in that order.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE30ProductNotAvailableThroughApplicationLinks extends CodedMessage {

  private static final String I18N_KEY =
      "vivid.trace.error.vte-30-product-not-available-through-application-links";
  private static final VTE30ProductNotAvailableThroughApplicationLinks M =
      new VTE30ProductNotAvailableThroughApplicationLinks();

  private VTE30ProductNotAvailableThroughApplicationLinks() {
  }

  public static Message message(final Option<I18nResolver> i18nResolver,
                                final String remoteApplicationName,
                                final String hostApplicationName) {
    // Swapping the two name arguments would swap them in the rendered sentence.
    return new Message.MessageBuilder(M.getMessageType(),
        I18n.getText(i18nResolver, I18N_KEY, remoteApplicationName, hostApplicationName))
        .code(M.getMessageCode())
        .build();
  }
}
