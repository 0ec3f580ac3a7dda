/*
 * Answers every host API from the config: one shared user table, one date format and one i18n
 * bundle, with required web resources tracked per request thread.
 */
package standin.host;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Stand-in for Confluence's own services behind the SAL, Confluence, events and web resource APIs:
 * base URL, i18n, users and their permissions and preferences, web resources a request requires,
 * and events.
 */
class Services implements ApplicationProperties, I18nResolver, PermissionManager, UserAccessor, PageBuilderService,
        EventPublisher, LoginUriProvider, FormatSettingsManager, LocaleManager {
    private final Supplier<String> baseUrl;
    private final Properties bundle;
    private final Map<String, Map<String, Object>> users;
    private final String dateFormat;
    private final Set<String> webResourceKeys;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    final ThreadLocal<Set<String>> requiredResources = ThreadLocal.withInitial(LinkedHashSet::new);

    Services(Supplier<String> baseUrl, Properties bundle, Map<String, Map<String, Object>> users, String dateFormat,
             Set<String> webResourceKeys) {
        this.baseUrl = baseUrl;
        this.bundle = bundle;
        this.users = users;
        this.dateFormat = dateFormat;
        this.webResourceKeys = webResourceKeys;
    }

    /** The configured user with this name and password, or null. */
    User user(String name, String password) {
        final Map<String, Object> user = users.get(name);
        return (user != null && password.equals(user.get("password"))) ? () -> name : null;
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        // The URL mode is ignored, so even a relative mode gets the full absolute URL, unlike SAL
        // in Confluence, where a relative mode gives only the context path.
        return baseUrl.get();
    }

    /** Formats the bundle's text for the key with MessageFormat; an unknown key gives the key. */
    @Override
    public String getText(String key, Serializable... arguments) {
        final String text = bundle.getProperty(key);
        return (text == null) ? key : MessageFormat.format(text, (Object[]) arguments);
    }

    @Override
    public boolean isConfluenceAdministrator(User user) {
        return user != null && Boolean.TRUE.equals(users.get(user.getName()).get("administrator"));
    }

    @Override
    public boolean isSystemAdministrator(User user) {
        // Here a system administrator is anyone marked as a Confluence administrator, whereas
        // Confluence keeps these as two separate permissions.
        return isConfluenceAdministrator(user);
    }

    @Override
    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        // The user is ignored: everyone gets the configured date format in UTC, unlike Confluence,
        // where the format and time zone are per-user preferences.
        return (formatSettingsManager, localeManager) -> date -> {
            final SimpleDateFormat format = new SimpleDateFormat(dateFormat);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(date);
        };
    }

    @Override
    public WebResourceAssembler assembler() {
        return () -> key -> {
            if (!webResourceKeys.contains(key)) {
                throw new IllegalArgumentException("No such web resource: " + key);
            }
            requiredResources.get().add(key);
        };
    }

    /** Calls each registered listener's @EventListener methods that take this event's type. */
    @Override
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("Event listener failed: " + method, e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
