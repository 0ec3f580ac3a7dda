package com.atlassian.confluence.security;

import com.atlassian.user.User;

/** Stand-in for the Confluence API type of this name. */
public interface PermissionManager {
    boolean isConfluenceAdministrator(User user);

    boolean isSystemAdministrator(User user);
}
