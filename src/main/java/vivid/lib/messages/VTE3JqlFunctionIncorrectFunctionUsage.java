/*
 * Builds the coded error message for a JQL function used incorrectly. The function name and the
 * expected usage are the first and second format arguments of the localized text, and no details
 * are added.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE3JqlFunctionIncorrectFunctionUsage extends CodedMessage {

  private static final String I18N_KEY =
      "vivid.trace.error.vte-3-jql-function-incorrect-function-usage";
  /**
   * Sole instance supplying type and code to the static factory.
   */
  private static final VTE3JqlFunctionIncorrectFunctionUsage M =
      new VTE3JqlFunctionIncorrectFunctionUsage();

  private VTE3JqlFunctionIncorrectFunctionUsage() {
  }

  public static Message message(
      final Option<I18nResolver> i18nResolverOption,
      final String functionName,
      final String usage) {
    return new Message.MessageBuilder(
        M.getMessageType(),
        I18n.getText(i18nResolverOption,
            I18N_KEY,
            functionName, usage))
        .code(M.getMessageCode())
        .build();
  }
}
