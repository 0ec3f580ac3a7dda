/*
 * Resolves translated text when a resolver is present and otherwise falls back to a readable
 * string naming the key and its parameters.
 */
package vivid.lib;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import java.io.Serializable;
import java.util.stream.Stream;

public class I18n {
    /**
     * E.g. key "k" with params 1 and "x" gives "i18nKey k with params: 1, x".
     */
    private static String rawI18nKeyWithParams(final String i18nKey, final Serializable... params) {
        return "i18nKey " + i18nKey + " with params: " + String.join(
                ", ",
                Stream.of(params).map(Object::toString).toArray(String[]::new)
        );
    }

    /**
     * An absent resolver never fails; callers get the fallback text instead of a translation.
     */
    public static String getText(final Option<I18nResolver> i18nHelperOption, final String i18nKey, final Serializable... params) {
        return (i18nHelperOption.isDefined())
                ? i18nHelperOption.get().getText(i18nKey, params)
                : rawI18nKeyWithParams(i18nKey, params);
    }
}
