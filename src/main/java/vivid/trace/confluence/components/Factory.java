/*
 * Collects the Confluence and platform services this plugin needs into one injected component and
 * exposes them as public final fields. Other components therefore reach all of them through a
 * single constructor parameter. It also wraps the i18n resolver in an Option for message builders
 * that take one. It offers helpers for the canonical base URL and for requiring this plugin's web
 * resources on the page being built.
 */
package vivid.trace.confluence.components;

import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;

import io.vavr.control.Option;

import javax.inject.Named;

import vivid.trace.confluence.VividTraceForConfluenceProductIdentity;

@Named // Component
public class Factory {

  public final ApplicationProperties applicationProperties;
  public final FormatSettingsManager formatSettingsManager;
  public final I18nResolver i18nResolver;
  /**
   * Option.of gives none if the injected resolver is null; otherwise it gives some of the same
   * resolver that i18nResolver holds.
   */
  public final Option<I18nResolver> i18nResolverOption;
  public final LocaleManager localeManager;
  public final LoginUriProvider loginUriProvider;
  public final PageBuilderService pageBuilderService;
  public final PermissionManager permissionManager;
  public final ReadOnlyApplicationLinkService readOnlyApplicationLinkService;
  public final UserAccessor userAccessor;

  public Factory(
      @ComponentImport final ApplicationProperties applicationProperties,
      @ComponentImport final FormatSettingsManager formatSettingsManager,
      @ComponentImport final I18nResolver i18nResolver,
      @ComponentImport final LocaleManager localeManager,
      @ComponentImport final LoginUriProvider loginUriProvider,
      @ComponentImport final PageBuilderService pageBuilderService,
      @ComponentImport final PermissionManager permissionManager,
      @ComponentImport final ReadOnlyApplicationLinkService readOnlyApplicationLinkService,
      @ComponentImport final UserAccessor userAccessor
  ) {
    this.applicationProperties = applicationProperties;
    this.formatSettingsManager = formatSettingsManager;
    this.i18nResolver = i18nResolver;
    this.i18nResolverOption = Option.of(i18nResolver);
    this.localeManager = localeManager;
    this.loginUriProvider = loginUriProvider;
    this.pageBuilderService = pageBuilderService;
    this.permissionManager = permissionManager;
    this.readOnlyApplicationLinkService = readOnlyApplicationLinkService;
    this.userAccessor = userAccessor;
  }


  /**
   * Returns the canonical base URL.
   */
  public String getContextPath() {
    // CANONICAL mode gives the configured absolute base URL rather than one derived from the
    // current request. Callers append servlet paths to it, such as
    // "/plugins/servlet/applinks/listApplicationLinks".
    return applicationProperties.getBaseUrl(UrlMode.CANONICAL);
  }

  /**
   * Returns the required resources of the current page.
   */
  public RequiredResources getRequiredResources() {
    // Resources come from the page builder's assembler for the page currently being rendered, so
    // anything required here is attached to that page.
    return pageBuilderService.assembler().resources();
  }

  /**
   * Adds the defined resource to the page.
   */
  public void requireOwnWebResource(final String webResourceKey) {
    // A full web resource key is the plugin key, a colon, then the module key. For example, the
    // key "viewer" becomes the plugin key followed by ":viewer".
    getRequiredResources().requireWebResource(VividTraceForConfluenceProductIdentity.ATLASSIAN_PLUGIN_KEY + ":" + webResourceKey);
  }

}
