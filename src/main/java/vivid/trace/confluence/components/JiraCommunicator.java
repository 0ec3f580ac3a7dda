/*
 * Talks to Jira instances reached through Confluence application links by calling the remote Vivid
 * Trace REST endpoints with authenticated requests. Every remote call goes through executeRequest,
 * which turns credential problems, transport errors and non-success responses into a message on
 * the left of an Either. objectFromResponse then parses the JSON body.
 * accessibleTraceConfigurations gathers the links, keeps those whose identity call succeeds, and
 * fetches each one's trace configurations. traceConfigurationSummary checks a link id and an
 * object id before fetching a single configuration's name.
 */
package vivid.trace.confluence.components;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.api.auth.types.OAuthAuthenticationProvider;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import io.vavr.Tuple2;
import io.vavr.collection.Iterator;
import io.vavr.control.Either;
import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.codehaus.jackson.type.TypeReference;

import vivid.lib.Atlassian;
import vivid.lib.Primitives;
import vivid.lib.Strings;
import vivid.lib.messages.Message;
import vivid.lib.messages.MessageSet;
import vivid.lib.messages.MessageType;
import vivid.lib.messages.VTE19InternalError;
import vivid.lib.messages.VTE29NoApplicationLinks;
import vivid.lib.messages.VTE30ProductNotAvailableThroughApplicationLinks;
import vivid.lib.messages.VTE31InvalidApplicationLink;
import vivid.lib.messages.VTE35CouldNotContactServiceThroughApplicationLink;
import vivid.lib.rest.Rest;
import vivid.trace.confluence.VividTraceForConfluenceProductIdentity;

@Named // Component
public class JiraCommunicator {

  /**
   * Used as both the connection timeout and the socket timeout, in milliseconds, so each phase of
   * a call waits up to 30 seconds.
   */
  private static final int CALL_TIMEOUT = 30000;
  /**
   * A Jira side counts as compatible only if its identity lists this value among its
   * rest-api-versions.
   */
  private static final String SUPPORTED_VIVID_TRACE_FOR_JIRA_REST_API_VERSION = "2";

  @Inject
  public JiraCommunicator(
      @ComponentImport final AuthenticationConfigurationManager authenticationConfigurationManager,
      final Factory factory) {
    this.authenticationConfigurationManager = authenticationConfigurationManager;
    this.f = factory;
  }

  /**
   * Returns the trace configurations accessible through the Jira application links.
   */
  public Tuple2<MessageSet, List<Map<String, Object>>> accessibleTraceConfigurations() {
    // One MessageSet gathers messages from every step and every link, and it is returned alongside
    // whatever results were collected.
    final MessageSet messages = new MessageSet();

    final List<ReadOnlyApplicationLink> jiraApplicationLinks = getJiraApplicationLinks();
    if (jiraApplicationLinks.isEmpty()) {
      // Administrators get text containing an htmlA link to the application links admin page under
      // the canonical base URL. Other users get text that only names the two products.
      String supplementaryMessage = Confluence.isConfluenceAdministrator(f.permissionManager) ?
          f.i18nResolver.getText("vivid.trace.confluence.application-links.establish-application-link-desc-admin",
              Strings.htmlA(f.getContextPath() + "/plugins/servlet/applinks/listApplicationLinks", Strings.HTML_BLANK_TARGET), "Jira", Strings.HTML_SLASH_A
          ) :
          f.i18nResolver.getText("vivid.trace.confluence.application-links.establish-application-link-desc",
              "Confluence", "Jira"
          );

      messages.add(
          VTE29NoApplicationLinks.message(f.i18nResolverOption, "Jira", supplementaryMessage)
      );
    }
    // An error-type message ends the call here with an empty list; messages of other types let it
    // continue.
    if (messages.hasMessagesOfTypes(MessageType.ERROR)) {
      return new Tuple2<>(messages, Collections.emptyList());
    }

    // The identity call runs for each link and adds its messages to the shared set. A link is kept
    // whenever an identity map came back, even if its API version was reported as incompatible.
    final List<ReadOnlyApplicationLink> availableSources = Iterator.ofAll(jiraApplicationLinks).filter(
        (al) ->
            vividTraceIdentity(al, messages).isDefined()
    ).collect(Collectors.toList());
    // If no link returned an identity, one more message reports that the product cannot be reached
    // through any link.
    if (availableSources.isEmpty()) {
      messages.add(
          VTE30ProductNotAvailableThroughApplicationLinks.message(f.i18nResolverOption, "Jira", "Confluence")
      );
    }

    // Checked again because per-link failures and the message above may have added errors. Any
    // error here discards every link, including those whose identity call succeeded.
    if (messages.hasMessagesOfTypes(MessageType.ERROR)) {
      return new Tuple2<>(messages, Collections.emptyList());
    }


    // Produces one map per remaining link, in link order. A link whose fetch fails contributes an
    // empty map plus a message rather than being dropped.
    final List<Map<String, Object>> traceConfigurationsByApplicationLinkId =
        availableSources.stream().map((al) ->
            traceConfigurationsAtLinkedApplication(al, messages)).collect(Collectors.toList());

    return new Tuple2<>(messages, traceConfigurationsByApplicationLinkId);
  }


  /**
   * Convert an applicationLinkId given as a string from outside the system into a ReadOnlyApplicationLink.
   *
   * @return left if the application link id is not valid identifier, right of the applink otherwise
   */
  public Either<Message, ReadOnlyApplicationLink> applicationLinkFromId(final String applicationLinkId, String vte31Qualifier) {
    try {
      // A malformed id makes this constructor throw IllegalArgumentException, which is caught
      // below and falls through to the VTE31 result.
      ApplicationId applicationId = new ApplicationId(applicationLinkId);

      ReadOnlyApplicationLink applicationLink = f.readOnlyApplicationLinkService.getApplicationLink(applicationId);
      // A well-formed id that matches no link yields null and ends on the same VTE31 path as a
      // malformed id.
      if (applicationLink != null) return Either.right(applicationLink);
    } catch (IllegalArgumentException e) {
      // applicationLinkId was not a valid Id: fall through
    }

    // error case: fall through to here
    return Either.left(
        VTE31InvalidApplicationLink.message(f.i18nResolverOption, vte31Qualifier, "Jira", applicationLinkId)
    );
  }

  /**
   * Execute a request to a service through an application link.
   *
   * @param responseErrorHandlerOption function should return a Message if Response is handled as an error
   */
  private Either<Message, Response> executeRequest(final ReadOnlyApplicationLink applicationLink,
                                                   final Request.MethodType methodType,
                                                   final String url,
                                                   final Option<Function<Response, Option<Message>>> responseErrorHandlerOption
  ) {
    try {


      // The factory applies the link's configured authentication. A null factory is reported as an
      // internal error and no call is made.
      ApplicationLinkRequestFactory requestFactory = applicationLink.createAuthenticatedRequestFactory();
      if (requestFactory == null) {
        return Either.left(VTE19InternalError.message(f.i18nResolverOption, "Could not use MyApplicationLinkRequestFactoryFactory to create a request factory with application link."));
      } else {
        // request factory ok, now create and execute the request.
        ApplicationLinkRequest request = requestFactory.createRequest(methodType, url);

        // Skip the XSRF token check.
        request.addHeader(Atlassian.X_ATLASSIAN_XSRF_NO_CHECK_HEADER_KEY, Atlassian.X_ATLASSIAN_XSRF_NO_CHECK_HEADER_VALUE);
        // Both timeouts use CALL_TIMEOUT, so a stalled Jira is given up on after 30 seconds in
        // either phase.
        request.setConnectionTimeout(CALL_TIMEOUT);
        request.setSoTimeout(CALL_TIMEOUT);


        // The handler decides the result. credentialsRequired covers a call the remote side
        // rejected for missing credentials, and handle covers every other response.
        return request.execute(new ApplicationLinkResponseHandler<Either<Message, Response>>() {

          @Override
          public Either<Message, Response> credentialsRequired(Response response) throws ResponseException {
            // Unlike the CredentialsRequiredException path below, this keeps the response in the
            // message along with any authorisation URL.
            return Either.left(
                VTE35CouldNotContactServiceThroughApplicationLink.message(
                    f.i18nResolverOption,
                    applicationLink,
                    "Credentials required.",
                    Option.of(response),
                    getAuthUrl(authenticationConfigurationManager, applicationLink)
                )
            );
          }

          @Override
          public Either<Message, Response> handle(Response response) throws ResponseException {

            // Custom error handling?
            if (responseErrorHandlerOption.isDefined()) {
              // A custom handler sees the response first and can turn even a successful status
              // into an error; none falls through to the status check. Every caller in this class
              // passes none, so only the status check applies there.
              Option<Message> errorMessageOption = responseErrorHandlerOption.get().apply(response);
              if (errorMessageOption.isDefined()) {
                return Either.left(errorMessageOption.get());
              }
            }

            // A non-success status is reported with the response attached and with the
            // authorisation URL, if getAuthUrl finds one.
            if (!response.isSuccessful()) {
              return Either.left(VTE35CouldNotContactServiceThroughApplicationLink.message(
                  f.i18nResolverOption,
                  applicationLink,
                  "Response indicates an error status code.",
                  Option.of(response),
                  getAuthUrl(authenticationConfigurationManager, applicationLink)
              ));
            }
            return Either.right(response);
          }
        });

      }
    } catch (CredentialsRequiredException e) {
      // Reached when no request could be built because the user lacks credentials. The message
      // asks the user to sign in and approve, and wraps it in an anchor only when an authorisation
      // URL exists; with no URL, both anchor parts are empty strings.
      Option<String> authUrl = getAuthUrl(authenticationConfigurationManager, applicationLink);

      return Either.left(VTE35CouldNotContactServiceThroughApplicationLink.message(
          f.i18nResolverOption,
          applicationLink,
          f.i18nResolver.getText("vivid.trace.authentication.sign-in-and-approve-to-proceed",
              authUrl.isDefined() ? Strings.htmlA(authUrl.get(), Strings.HTML_BLANK_TARGET) : "",
              authUrl.isDefined() ? Strings.HTML_SLASH_A : "",
              applicationLink.getName()
          ),
          Option.none(),
          authUrl
      ));
    } catch (ResponseException e) {
      // Transport failures carry the exception text and its cause, with no response and no
      // authorisation URL.
      return Either.left(VTE35CouldNotContactServiceThroughApplicationLink.message(
          f.i18nResolverOption,
          applicationLink,
          e.getMessage() + " Cause: " + e.getCause(),
          Option.none(),
          Option.none()
      ));
    }
  }


  /**
   * Obtain the authentication url if any.
   */
  public static Option<String> getAuthUrl(
      final AuthenticationConfigurationManager authenticationConfigurationManager,
      final ReadOnlyApplicationLink readOnlyApplicationLink) {
    // Only links with OAuth configured can need an authorisation URL. For those, a GET request to
    // an empty path is created but never executed, just to find out whether credentials are
    // missing.
    if (authenticationConfigurationManager.isConfigured(readOnlyApplicationLink.getId(), OAuthAuthenticationProvider.class)) {

      try {
        ApplicationLinkRequestFactory requestFactory = readOnlyApplicationLink.createAuthenticatedRequestFactory();
        requestFactory.createRequest(Request.MethodType.GET, "");
        return Option.none(); // no authUrl required, authentication is ready.
      } catch (CredentialsRequiredException e) {
        // The exception carries the URI where the current user can grant access, and it is
        // returned as a string.
        return Option.of(e.getAuthorisationURI().toString());
      }

    } else {
      // No authentication configured
      return Option.none();
    }
  }


  /**
   * Gets the Application Links to jira instances.
   *
   * @return all links of the requested type known by this Application Links Service
   */
  public List<ReadOnlyApplicationLink> getJiraApplicationLinks() {
    // Copies the service's iterable into a list so callers can test isEmpty and stream it. An
    // instance with no Jira links gives an empty list.
    final List<ReadOnlyApplicationLink> applicationLinks = new ArrayList<>();
    for (final ReadOnlyApplicationLink link : f.readOnlyApplicationLinkService.getApplicationLinks(JiraApplicationType.class)) {
      applicationLinks.add(link);
    }
    return applicationLinks;
  }

  private final AuthenticationConfigurationManager authenticationConfigurationManager;
  private final Factory f;

  /**
   * Check the identity of a jira source and whether its REST API version is supported.
   *
   * @return the identity of the remote add-on, or none if it could not be obtained.
   */
  public Option<Map<String, Object>> vividTraceIdentity(final ReadOnlyApplicationLink applicationLink,
                                                        final MessageSet messages) {

    // The identity endpoint sits under REST path version 1, whatever API version is checked
    // afterwards.
    final Either<Message, Response> identityResult = executeRequest(applicationLink, Request.MethodType.GET, "/rest/vivid-trace/1/identity", Option.none());
    if (identityResult.isLeft()) {
      messages.add(identityResult.getLeft());
      return Option.none();
    } else {
      Response identityResponse = identityResult.get();

      Either<Message, Map<String, Object>> jiraAddOnIdentityOrMessage = objectFromResponse(applicationLink, identityResponse, new TypeReference<Map<String, Object>>() {
      });
      if (jiraAddOnIdentityOrMessage.isLeft()) {
        messages.add(jiraAddOnIdentityOrMessage.getLeft());
        return Option.none();
      }

      // Values are read by key from the parsed identity. rest-api-versions is expected to be a
      // list of strings, such as ["1", "2"].
      final String remoteProductFullName = Primitives.coerciveGet(jiraAddOnIdentityOrMessage.get(), "product-full-name");
      final String remoteProductVersion = Primitives.coerciveGet(jiraAddOnIdentityOrMessage.get(), "product-version");
      final List<String> remoteRestApiVersions = Primitives.coerciveGet(jiraAddOnIdentityOrMessage.get(), "rest-api-versions");

      // check version of add-on to integrate with.
      if (!remoteRestApiVersions.contains(SUPPORTED_VIVID_TRACE_FOR_JIRA_REST_API_VERSION)) {
        messages.add(
            VTE35CouldNotContactServiceThroughApplicationLink.builder(
                f.i18nResolverOption,
                applicationLink,
                f.i18nResolver.getText("vivid.trace.confluence.application-links.incompatible-with-remote-version", VividTraceForConfluenceProductIdentity.VERSION, remoteProductFullName, remoteProductVersion),
                Option.of(identityResponse),
                getAuthUrl(authenticationConfigurationManager, applicationLink)
            ).addDetail("upgrade-detail",
                f.i18nResolver.getText("vivid.trace.confluence.application-links.incompatible-with-remote-version.detail", remoteProductVersion, String.join(", ", remoteRestApiVersions), VividTraceForConfluenceProductIdentity.VERSION, SUPPORTED_VIVID_TRACE_FOR_JIRA_REST_API_VERSION)
            ).build());
      }

      // return the identity
      return Option.of(jiraAddOnIdentityOrMessage.get());
    }
  }

  /**
   * Creates an object corresponding to the given response.
   */
  private <T> Either<Message, T> objectFromResponse(final ReadOnlyApplicationLink applicationLink,
                                                    final Response response,
                                                    final TypeReference<T> valueTypeRef
  ) {
    try {

      // Parsing uses the caller's TypeReference. Any exception while reading or parsing the body,
      // not only malformed JSON, becomes a VTE35 message that carries the response.
      return Either.right(Rest.objectFromInputStream(response.getResponseBodyAsStream(), valueTypeRef));

    } catch (Exception e) {
      // Malformed or not a JSON object.
      return Either.left(
          VTE35CouldNotContactServiceThroughApplicationLink.message(
              f.i18nResolverOption,
              applicationLink,
              "Malformed response: " + e.getMessage(),
              Option.of(response),
              getAuthUrl(authenticationConfigurationManager, applicationLink)
          )
      );
    }
  }

  /**
   * Gets the Configurations, the local vivid trace configurations available at the other side.
   * Assumes that a valid ReadOnlyApplicationLink is at hand.
   *
   * @param applicationLink to fetch vivid-trace-information from.
   * @return Traces of the linked application, together with its application link id.
   */
  @SuppressWarnings("unchecked")
  private HashMap<String, Object> traceConfigurationsAtLinkedApplication(final ReadOnlyApplicationLink applicationLink,
                                                                         final MessageSet messages) {

    // Failures go into the caller's message set, so per-link problems show up in the final result.
    final Either<Message, Response> result = executeRequest(applicationLink, Request.MethodType.GET, "/rest/vivid-trace/1/trace", Option.none());

    if (result.isLeft()) {
      messages.add(result.getLeft());
      // An empty map keeps one entry per link, and the added message explains the gap.
      return new HashMap<>();
    }

    Response response = result.get();

    Either<Message, Map<String, Object>> tracesOrMessage =
        objectFromResponse(applicationLink, response, new TypeReference<Map<String, Object>>() {
        });

    if (tracesOrMessage.isLeft()) {
      messages.add(tracesOrMessage.getLeft());
      return new HashMap<>();
    }

    // The link id is added under "application-link-id" so callers know which link each
    // configuration set came from. A key of that name already in the body would be replaced.
    return io.vavr.collection.HashMap.ofAll(tracesOrMessage.get()).put("application-link-id", applicationLink.getId().get()).toJavaMap();
  }

  /**
   * Retrieves the Jira name and the trace configuration name of a trace configuration.
   */
  public Either<Message, Map<String, Object>> traceConfigurationSummary(String applicationLinkId, String objectId) {
    // A bad or unknown link id returns the VTE31 message, qualified with "Confluence", before any
    // other check.
    final Either<Message, ReadOnlyApplicationLink> applicationLinkEither = applicationLinkFromId(applicationLinkId, "Confluence");
    if (applicationLinkEither.isLeft()) return Either.left(applicationLinkEither.getLeft());

    // An objectId that does not parse as an integer is returned as a message before any remote
    // call is made.
    final Either<Message, Integer> idOrResponse = Primitives.asIntegerOrMessage("objectId", objectId, f.i18nResolver);
    if (idOrResponse.isLeft()) return Either.left(idOrResponse.getLeft());

    // The original objectId string goes into the path once it has passed the integer check, so
    // "12" requests /rest/vivid-trace/1/trace/12?key=name.
    final Either<Message, Response> result = executeRequest(applicationLinkEither.get(), Request.MethodType.GET, "/rest/vivid-trace/1/trace/" + objectId + "?key=name", Option.none());

    if (result.isLeft()) {
      return Either.left(result.getLeft());
    }

    Response response = result.get();

    Either<Message, Map<String, Object>> tracesOrMessage =
        objectFromResponse(applicationLinkEither.get(), response, new TypeReference<Map<String, Object>>() {
        });

    if (tracesOrMessage.isLeft()) {
      return Either.left(tracesOrMessage.getLeft());
    }

    // Pairs the link's display name with the "name" value from the response body, which is null if
    // the body has no such key.
    return Either.right(
        io.vavr.collection.HashMap.of(
            "jira-name", applicationLinkEither.get().getName(),
            "trace-configuration-name", tracesOrMessage.get().get("name")
        ).toJavaMap()
    );
  }


}
