/*
 * Builds the VTE-1 error Message naming a JQL function, a type name and the parameter values that
 * could not be found.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import java.util.Collection;

import vivid.lib.I18n;

public class VTE1JqlFunctionParameterValuesNotFound extends CodedMessage {
    private static final String I18N_KEY = "vivid.trace.error.vte-1-jql-function-parameter-values-not-found";

    private static final VTE1JqlFunctionParameterValuesNotFound M = new VTE1JqlFunctionParameterValuesNotFound();

    private VTE1JqlFunctionParameterValuesNotFound() { }

    public static Message message(
            final Option<I18nResolver> i18nResolver,
            final String functionName,
            final String typeName,
            final Collection<String> unknowns
    ) {
        return (new Message.MessageBuilder(
                M.getMessageType(),
                I18n.getText(
                        i18nResolver,
                        I18N_KEY,
                        functionName,
                        typeName,
                        String.join(", ", unknowns)
                )
        )).code(M.getMessageCode()).build();
    }
}
