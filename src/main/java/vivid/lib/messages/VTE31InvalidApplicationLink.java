/*
 * Builds the coded invalid-application-link error message. Qualifier, application name and link id
 * are passed, in that order, as the three format arguments of the localized text; none is attached
 * as a separate detail.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE31InvalidApplicationLink extends CodedMessage {

  private static final String I18N_KEY = "vivid.trace.error.vte-31-invalid-application-link";
  /**
   * Sole instance backing the static factory's type and code.
   */
  private static final VTE31InvalidApplicationLink M =
      new VTE31InvalidApplicationLink();

  private VTE31InvalidApplicationLink() {
  }

  public static Message message(final Option<I18nResolver> i18nResolver,
                                final String qualifier,
                                final String applicationName,
                                final String applicationLinkId) {
    return new Message.MessageBuilder(M.getMessageType(),
        I18n.getText(i18nResolver, I18N_KEY, qualifier, applicationName, applicationLinkId))
        .code(M.getMessageCode())
        .build();
  }
}
