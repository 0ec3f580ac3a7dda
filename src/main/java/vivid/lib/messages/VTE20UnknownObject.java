/*
 * Builds the VTE-20 error Message for an unknown object, naming the item kind by its translated
 * key and its id.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;

public class VTE20UnknownObject extends CodedMessage {
    private static final String I18N_KEY = "vivid.trace.error.vte-20-unknown-object";
    private static final VTE20UnknownObject M = new VTE20UnknownObject();

    private VTE20UnknownObject() { }

    public static Message message(final Option<I18nResolver> i18nResolver, final String itemI18nKey, final String itemId) {
        return (new Message.MessageBuilder(
                M.getMessageType(),
                I18n.getText(i18nResolver, I18N_KEY, I18n.getText(i18nResolver, itemI18nKey), itemId)
        )).code(M.getMessageCode()).build();
    }
}
