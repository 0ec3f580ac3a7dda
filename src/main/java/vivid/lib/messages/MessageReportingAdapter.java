/*
 * Contract for reporting four conditions into a supplied MessageSet, each method taking either a
 * flag for the condition or the application properties.
 */
package vivid.lib.messages;

import com.atlassian.sal.api.ApplicationProperties;

public interface MessageReportingAdapter {
    void reportAddOnUnlicensed(MessageSet messageSet, boolean addOnUnlicensed);

    void reportDirectionsCustomFieldInvalid(MessageSet messageSet, boolean directionsCustomFieldInvalid);

    void reportIssueLinkingDeactivated(MessageSet messageSet, ApplicationProperties applicationProperties);

    void reportSubTasksDisabled(MessageSet messageSet, ApplicationProperties applicationProperties);
}
