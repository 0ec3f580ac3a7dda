package com.atlassian.user;

/** Stand-in for the atlassian-user API type of this name. */
public interface User {
    String getName();
}
