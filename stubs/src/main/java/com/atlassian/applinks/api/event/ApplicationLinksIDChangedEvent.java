package com.atlassian.applinks.api.event;

import com.atlassian.applinks.api.ApplicationId;

/** Stand-in for the Atlassian application links API type of this name: a link's id has changed. */
public class ApplicationLinksIDChangedEvent {
    private final ApplicationId applicationId;
    private final ApplicationId oldApplicationId;

    public ApplicationLinksIDChangedEvent(final ApplicationId applicationId, final ApplicationId oldApplicationId) {
        this.applicationId = applicationId;
        this.oldApplicationId = oldApplicationId;
    }

    public ApplicationId getApplicationId() {
        return applicationId;
    }

    public ApplicationId getOldApplicationId() {
        return oldApplicationId;
    }
}
