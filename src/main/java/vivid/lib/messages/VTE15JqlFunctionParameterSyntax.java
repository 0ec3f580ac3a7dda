/*
 * Builds the VTE-15 error Message for a JQL function parameter with bad syntax, filling the
 * translated text with the function name, character position, parameter name and usage.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE15JqlFunctionParameterSyntax extends CodedMessage {
    private static final String I18N_KEY = "vivid.trace.error.vte-15-jql-function-parameter-syntax-error";
    /**
     * Instance that holds the code and type derived from this class name.
     */
    private static final VTE15JqlFunctionParameterSyntax M = new VTE15JqlFunctionParameterSyntax();

    private VTE15JqlFunctionParameterSyntax() { }

    public static Message message(final Option<I18nResolver> i18nResolverOption,
                                  final String functionName,
                                  final int charPositionInLine,
                                  final String parameterName,
                                  final String usage) {
        // The int position is boxed so it can pass as a Serializable parameter to the translation.
        return (new Message.MessageBuilder(
                M.getMessageType(),
                I18n.getText(i18nResolverOption, I18N_KEY, functionName, charPositionInLine, parameterName, usage))
        ).code(M.getMessageCode()).build();
    }
}
