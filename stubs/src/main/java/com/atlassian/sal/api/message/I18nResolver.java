package com.atlassian.sal.api.message;

import java.io.Serializable;

/** Stand-in for the Atlassian SAL API type of this name. */
public interface I18nResolver {
    String getText(String key, Serializable... arguments);
}
