/*
 * Builds VTE-17 invalid-license Messages whose text depends on whether the viewer is a global
 * admin. Admins see admin text that, in HTML format with a known license management URL, wraps
 * part of the text in a link; other users get plain user text. A third path takes a raw license
 * error detail and uses plaintext admin wording.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import vivid.lib.I18n;
import vivid.lib.Strings;

public class VTE17LicenseInvalid extends CodedMessage {
    private static final String I18N_KEY_LICENSE_ERROR = "vivid.trace.error.vte-17-license-invalid-admin-plaintext";
    private static final String I18N_KEY_ADMIN = "vivid.trace.error.vte-17-license-invalid-admin";
    private static final String I18N_KEY = "vivid.trace.error.vte-17-license-invalid";

    private static final VTE17LicenseInvalid M = new VTE17LicenseInvalid();

    private VTE17LicenseInvalid() { }

    public enum Variant {
        ADMIN {
            @Override
            String message(MessageFormat format,
                           Option<I18nResolver> i18nResolver,
                           Option<String> licenseManagementUrl) {
                // The anchor open and close tags fill two placeholders in the admin text;
                // otherwise empty strings fill them so no markup appears.
                return (format == MessageFormat.HTML && licenseManagementUrl.isDefined())
                        ? I18n.getText(
                                i18nResolver,
                                I18N_KEY_ADMIN,
                                Strings.htmlA(licenseManagementUrl.get()),
                                Strings.HTML_SLASH_A
                        )
                        : I18n.getText(i18nResolver, I18N_KEY_ADMIN, "", "");
            }
        },
        USER {
            @Override
            String message(MessageFormat format,
                           Option<I18nResolver> i18n,
                           Option<String> licenseManagementUrl) {
                // The format and URL are ignored for non-admins.
                return I18n.getText(i18n, I18N_KEY);
            }
        };

        abstract String message(MessageFormat format,
                                Option<I18nResolver> i18n,
                                Option<String> licenseManagementUrl);
    }

    private static Variant variant(boolean hasAnyJiraGlobalAdminPermission) {
        return (hasAnyJiraGlobalAdminPermission) ? Variant.ADMIN : Variant.USER;
    }

    public static Message message(final Option<I18nResolver> i18n,
                                  final boolean hasAnyJiraGlobalAdminPermission,
                                  final MessageFormat format,
                                  final Option<String> licenseManagementUrl) {
        return messageBuilder(i18n, hasAnyJiraGlobalAdminPermission, format, licenseManagementUrl).build();
    }

    /**
     * Returns the builder so callers can add details before building.
     */
    public static Message.MessageBuilder messageBuilder(final Option<I18nResolver> i18n,
                                                        final boolean hasAnyJiraGlobalAdminPermission,
                                                        final MessageFormat format,
                                                        final Option<String> licenseManagementUrl) {
        final Variant messageVariant = variant(hasAnyJiraGlobalAdminPermission);
        return (new Message.MessageBuilder(
                M.getMessageType(),
                messageVariant.message(format, i18n, licenseManagementUrl)
        )).code(M.getMessageCode());
    }

    /**
     * Requires a real resolver, unlike the other factories, since it calls it directly.
     */
    public static Message messageWithLicenseError(final I18nResolver i18n, final String errorDetail) {
        return (new Message.MessageBuilder(
                M.getMessageType(),
                i18n.getText(I18N_KEY_LICENSE_ERROR, errorDetail)
        )).code(M.getMessageCode()).build();
    }
}
