/*
 * Builds the coded access-denied error message from its fixed key, with no arguments or details.
 * Type and code come from the one private instance through inherited getters.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE28AccessDenied extends CodedMessage {

  private static final String I18N_KEY = "vivid.trace.error.vte-28-access-denied";
  private static final VTE28AccessDenied M = new VTE28AccessDenied();

  private VTE28AccessDenied() {
  }

  public static Message message(final Option<I18nResolver> i18nResolverOption) {
    return  new Message.MessageBuilder(
        M.getMessageType(),
        I18n.getText(i18nResolverOption, I18N_KEY))
        .code(M.getMessageCode())
        .build();
  }

}
