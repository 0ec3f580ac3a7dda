package com.atlassian.confluence.user;

import com.atlassian.user.User;

/** Stand-in for the Confluence API type of this name. */
public interface UserAccessor {
    ConfluenceUserPreferences getConfluenceUserPreferences(User user);
}
