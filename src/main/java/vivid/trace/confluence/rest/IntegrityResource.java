/*
 * REST resource under "integrity" for diagnosing application links. One endpoint lists every Jira
 * application link that JiraCommunicator returns, keyed by link ID. The other resolves one link by
 * ID and asks JiraCommunicator for that application's Vivid Trace identity, collecting any
 * problems in a MessageSet passed into the call. Both wrap their result under the "linkedApps"
 * key, so clients read the same shape whether they ask for all links or one.
 */
package vivid.trace.confluence.rest;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.HashMap;
import io.vavr.collection.Stream;
import io.vavr.control.Option;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import vivid.lib.messages.MessageSet;
import vivid.lib.rest.Rest;
import vivid.polypara.annotation.Constant;
import vivid.trace.confluence.components.Factory;
import vivid.trace.confluence.components.JiraCommunicator;

@Path(Static.INTEGRITY_REST_RESOURCE_PATH)
@Consumes({"application/json"})
@Produces({"application/json"})
@Tag(name = "integrity", description = "Resource for diagnosis and remediation of problems with Vivid Trace for Confluence")
public class IntegrityResource {

    private final Factory f;

    private final JiraCommunicator jiraCommunicator;

    // Top-level JSON key shared by both endpoints' responses.
    @Constant
    private static final String
            LINKED_APPS_KEYWORD =
                    "linkedApps";


    public IntegrityResource(Factory factory,
                             JiraCommunicator jiraCommunicator) {
        this.f = factory;
        this.jiraCommunicator = jiraCommunicator;
    }

    @Path("linked-apps")
    @GET
    @Operation(
            summary     = "List status of all application links within the host application",
            operationId = "get-linked-apps")
    @ApiResponse(
            responseCode = "200",
            description  = "List of status of all application links",
            content      = @Content(schema = @Schema(implementation = String.class, format = "application/json")))
    @SecurityRequirement(name = "confluence-administrator")
    public Response getApplicationLinks() {
        // The response is {"linkedApps": {<link id>: {...}}}, with one entry per link.
        Map<String, Object> linkedApps =
                Collections.singletonMap(LINKED_APPS_KEYWORD,
                                         getLinkedApps());
        return Rest.responseWithJSONEntity(Response.Status.OK, linkedApps);
    }

    private Map<String, Object> getLinkedApps() {
        // Each link maps its ID string to a map of its ID, name, type i18n key and display URL
        // string. Collectors.toMap throws IllegalStateException if two links return the same ID,
        // and it builds a java.util map, so key order is not defined.
        return Stream.ofAll(jiraCommunicator.getJiraApplicationLinks())
                     .collect(Collectors.toMap(
                             link -> link.getId()
                                   .get(),
                             link -> HashMap.<String, Object>of(
                                     "application-id",
                                     link.getId().get(),
                                     "name",
                                     link.getName(),
                                     "type",
                                     link.getType().getI18nKey(),
                                     "url",
                                     link.getDisplayUrl().toString()
                             ).toJavaMap()));
    }

    // Builds the one-link status report. The raw path value becomes an ApplicationId and is
    // resolved through the read-only link service; JiraCommunicator then records any problems in
    // the shared MessageSet while fetching the identity. The fold adds each of "application-id",
    // "identity" and "messages" only when its Option is defined. Option.of turns a null into None,
    // so an absent identity is left out of the result rather than written as null.
    @Path("linked-app-status/{application-id}")
    @GET
    @Operation(
            summary     = "Report Vivid Trace status in the linked application",
            operationId = "get-linked-app-status")
    @ApiResponse(
            responseCode = "200",
            description  = "Description of the status of Vivid Trace in the linked app",
            content      = @Content(schema = @Schema(implementation = String.class, format = "application/json")))
    public Response getLinkedAppStatus(
            @Parameter(
                    description = "ID of the linked application",
                    required    = true
            )
            @PathParam("application-id")
            String applicationIdRaw
    ) {
        // Generate application link id
        ApplicationId applicationId =
                new ApplicationId(applicationIdRaw);
        // Find app link
        ReadOnlyApplicationLink applicationLink =
                f.readOnlyApplicationLinkService
                        .getApplicationLink(applicationId);
        // Create message set
        MessageSet messageSet = new MessageSet();
        // Try to obtain the vivid trace identity information
        Option<Map<String, Object>> vividTraceIdentity =
                jiraCommunicator.vividTraceIdentity(
                        applicationLink,
                        messageSet);
        // Develop result description, keeping only the defined values
        HashMap<String, Object> data =
                Stream.<Tuple2<String, Option<?>>>of(
                              Tuple.of("application-id",
                                       Option.of(applicationIdRaw)))
                      .append(
                              Tuple.of("identity",
                                       vividTraceIdentity))
                      .append(
                              Tuple.of("messages",
                                       Option.of(messageSet.messages)))
                      .foldLeft(HashMap.<String, Object>empty(),
                                (map, tupleOfOpt) -> tupleOfOpt._2()
                                                              .isDefined() ?
                                        map.put(tupleOfOpt._1,
                                                tupleOfOpt._2()
                                                            .get())
                                        : map);
        // Wraps the data twice, e.g. {"linkedApps": {"abc": {"application-id": "abc", "messages":
        // [...]}}} when no identity could be fetched, matching the shape of the list endpoint.
        Map<String, Object> response =
                Collections.singletonMap(
                        LINKED_APPS_KEYWORD,
                        Collections.singletonMap(applicationIdRaw,
                                                 data.toJavaMap()));
        return Rest.responseWithJSONEntity(Response.Status.OK, response);
    }

}
