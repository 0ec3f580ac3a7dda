package com.atlassian.applinks.spi.auth;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.auth.AuthenticationProvider;

/** Stand-in for the Atlassian application links SPI type of this name. */
public interface AuthenticationConfigurationManager {
    boolean isConfigured(ApplicationId id, Class<? extends AuthenticationProvider> providerClass);
}
