package com.atlassian.confluence.user;

import com.atlassian.user.User;

/** Stand-in for the Confluence API type of this name: the user of the current request, null when anonymous. */
public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<User> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() { }

    public static User get() {
        return USER.get();
    }

    public static void set(final User user) {
        USER.set(user);
    }
}
