package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;

/** Stand-in for the Confluence API type of this name. */
public interface ConfluenceUserPreferences {
    DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager);
}
