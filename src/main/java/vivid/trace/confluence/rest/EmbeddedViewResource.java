/*
 * JAX-RS resource under "embedded-view" for creating and reading embedded views, which pair an
 * application link ID with a trace object ID. Create parses a JSON body and checks both fields
 * before storing them through EmbeddedViews. The read endpoints share
 * Validation.validateEmbeddedViewByRawId with RestResponseAdapter, so a bad or unknown ID returns
 * its error Response directly. The SVG endpoint also asks JiraCommunicator for a summary of the
 * linked trace configuration. It then renders one of two Velocity templates, and the
 * trace-configurations endpoint lists what that communicator reports as accessible.
 */
package vivid.trace.confluence.rest;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vavr.Tuple2;
import io.vavr.collection.HashMap;
import io.vavr.control.Either;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import vivid.lib.Http;
import vivid.lib.Primitives;
import vivid.lib.messages.Message;
import vivid.lib.messages.MessageSet;
import vivid.lib.rest.Rest;
import vivid.lib.rest.RestResponseAdapter;
import vivid.polypara.annotation.Constant;
import vivid.trace.confluence.ao.EmbeddedViewAO;
import vivid.trace.confluence.components.EmbeddedViews;
import vivid.trace.confluence.components.Factory;
import vivid.trace.confluence.components.JiraCommunicator;
import vivid.trace.confluence.components.Validation;

/**
 * Resource for managing embedded views
 */
@Path(Static.EMBEDDED_VIEW_REST_RESOURCE_PATH)
@Consumes({"application/json"})
@Produces({"application/json"})
@Tag(
        name = "embedded-view",
        description = "Embedded views")
public class EmbeddedViewResource {

    // JSON key under which getTraceConfigurations returns the list from JiraCommunicator.
    @Constant
    private static final String TRACE_CONFIGURATIONS_BY_APPLICATION_LINK_ID_KEY =
            "trace-configurations-by-application-link-id";

    // A single GeneralUtil instance exposed to both SVG templates as "generalUtil", so template
    // code can call its helpers.
    private static final GeneralUtil GENERAL_UTIL_INSTANCE = new GeneralUtil();

    private final EmbeddedViews embeddedViews;

    private final Factory f;

    private final JiraCommunicator jiraCommunicator;

    // Velocity template for a resolved trace configuration; the error variant below receives only
    // a message.
    private static final String SVG_PLACEHOLDER_PATH =
            "/embedded-view-macro/embedded-view-macro-placeholder.svg.vm";

    private static final String SVG_PLACEHOLDER_ERROR_PATH =
            "/embedded-view-macro/embedded-view-macro-placeholder-message.svg.vm";

    // JSON field names read from the create request; they also name the field in validation
    // messages.
    @Constant
    private static final String
            APPLICATION_LINK_ID_PARAMETER_KEY =
                    "applicationLinkId";

    @Constant
    private static final String
            OBJECT_ID_PARAMETER_KEY =
                    "objectId";

    public EmbeddedViewResource(EmbeddedViews embeddedViews,
                                Factory factory,
                                JiraCommunicator jiraCommunicator) {
        this.embeddedViews = embeddedViews;
        this.f = factory;
        this.jiraCommunicator = jiraCommunicator;
    }

    // Request body shape, declared only for the generated OpenAPI schema; createEmbeddedView reads
    // the JSON into a plain string map instead.
    @Schema(description = "Embedded view")
    public static class EmbeddedView {

        String applicationLinkId;

        String objectId;

        public String getApplicationLinkId() {
            return applicationLinkId;
        }

        public String getObjectId() {
            return objectId;
        }

    }

    // Builds the JSON body shared by create and get, for example {"id": 5, "applicationLinkId":
    // "abc", "objectId": "12"}, and returns it with status 200.
    private static Response respondWithEmbeddedView(
            EmbeddedViewAO embeddedView) {
        Map<String, Object> response =
                HashMap.<String, Object>of(
                        "id",
                        embeddedView.getID(),
                        "applicationLinkId",
                        embeddedView.getApplicationLinkId(),
                        "objectId",
                        embeddedView.getObjectId()
                )
                        .toJavaMap();
        return Rest.responseWithJSONEntity(Response.Status.OK, response);
    }

    /**
     * Create an embedded view
     *
     * @param json embedded view configuration
     * @return new embedded view ID
     */
    @POST
    @Operation(
            summary     = "Creates a new embedded view.",
            operationId = "createEmbeddedView")
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode    = "200",
                    description     = "Returns the ID of the new embedded view"
            ),
            @ApiResponse(
                    responseCode    = "400",
                    description     = Rest.HTTP_400_BAD_REQUEST_DESCRIPTION)
    })
    public Response createEmbeddedView(@RequestBody(
                                               description = "New embedded view",
                                               required    = true,
                                               content     = @Content(
                                                               schema = @Schema(implementation = EmbeddedView.class)))
                                                  String json)
            throws IOException {
        // A null body is treated as "{}", which produces an empty map, so the missing
        // applicationLinkId then yields a 400 response rather than a null pointer. Malformed JSON,
        // or values that are not strings, make readValue throw IOException out of the method.
        Map<String, String> embeddedViewData = new ObjectMapper().readValue(
                (json == null) ? "{}" : json,
                new TypeReference<Map<String, String>>(){});
        // The application link ID must be present and non-empty; otherwise the message becomes a
        // REST error Response returned as is.
        Either<Response, String> applicationLinkIdOrResponse =
                Primitives.asTOrResponse(
                        RestResponseAdapter.INSTANCE,
                        Primitives.asNonEmptyStringOrMessage(
                                APPLICATION_LINK_ID_PARAMETER_KEY,
                                embeddedViewData.get(APPLICATION_LINK_ID_PARAMETER_KEY),
                                f.i18nResolver));
        if(applicationLinkIdOrResponse.isLeft()) {
            return applicationLinkIdOrResponse.getLeft();
        }
        // The object ID must parse as an integer, e.g. "12" passes and "twelve" is rejected. Only
        // the check uses the parsed value; the stored value is the original string taken below.
        Either<Response, Integer> objectIdOrResponse =
                Primitives.asTOrResponse(
                        RestResponseAdapter.INSTANCE,
                        Primitives.asIntegerOrMessage(
                                OBJECT_ID_PARAMETER_KEY,
                                embeddedViewData.get(OBJECT_ID_PARAMETER_KEY),
                                f.i18nResolver));
        if(objectIdOrResponse.isLeft()) {
            return objectIdOrResponse.getLeft();
        }
        // Both values are read again from the map; the checks above have already established that
        // they are usable.
        String applicationLinkId =
                embeddedViewData.get(APPLICATION_LINK_ID_PARAMETER_KEY);
        String objectId =
                embeddedViewData.get(OBJECT_ID_PARAMETER_KEY);
        // Storage and ID assignment happen in EmbeddedViews; the response echoes whatever record
        // it returns, including its new ID.
        EmbeddedViewAO embeddedViewAO =
                embeddedViews.createEmbeddedView(
                        applicationLinkId,
                        objectId);
        return respondWithEmbeddedView(embeddedViewAO);
    }

    /**
     * Retrieve embedded view details
     *
     * @param embeddedViewId embedded view ID
     * @return embedded view details
     */
    @GET
    @Path(value = "{embeddedViewId}")
    @Operation(
            summary     = "Get details of a specific embedded view.",
            operationId = "getEmbeddedView")
    @ApiResponse(
            responseCode    = "200",
            description     = "Details of the specified embedded view")
    @AnonymousAllowed
    public Response getEmbeddedViewById(
            @Parameter(
                    description = "ID of the embedded view",
                    required    = true
            )
            @PathParam(Validation.EMBEDDED_VIEW_ID_PATH_PARAM)
            String embeddedViewId) {
        // Check path parameters
        Either<Response, EmbeddedViewAO> embeddedViewOrResponse =
                Validation.validateEmbeddedViewByRawId(
                        embeddedViewId,
                        RestResponseAdapter.INSTANCE,
                        embeddedViews,
                        f);
        // A non-integer ID or an unknown view ends here with the adapter's error Response, a 404
        // in the unknown case.
        if(embeddedViewOrResponse.isLeft()) {
            return embeddedViewOrResponse.getLeft();
        }
        // Respond with embedded view
        return respondWithEmbeddedView(
                embeddedViewOrResponse.get());
    }

    /**
     * Retrieve embedded view image placeholder SVG data
     *
     * @param embeddedViewId embedded view ID
     * @return SVG
     */
    @GET
    @Path(value = "{embeddedViewId}/svg")
    @Operation(
            summary     = "Gets an SVG-based image placeholder representing the Confluence macro, displayed while in page edit mode.",
            operationId = "getSVGImagePlaceholder")
    @Produces(value = Http.CONTENT_TYPE_IMAGE_SVG_XML)
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode = "200",
                    description = "SVG representing the embedded trace macro in the page being edited"),
            @ApiResponse(
                    responseCode = "400",
                    description = Rest.HTTP_400_BAD_REQUEST_DESCRIPTION),
            @ApiResponse(
                    responseCode = "404",
                    description = Rest.HTTP_404_NOT_FOUND_DESCRIPTION),
    })
    public Response getEditModePlaceholderSvgImage(
            @Parameter(
                    description = "ID of the embedded view",
                    required    = true
            )
            @PathParam(Validation.EMBEDDED_VIEW_ID_PATH_PARAM)
            String embeddedViewId) {
        // Check path parameters
        Either<Response, EmbeddedViewAO> embeddedViewOrResponse =
                Validation.validateEmbeddedViewByRawId(
                        embeddedViewId,
                        RestResponseAdapter.INSTANCE,
                        embeddedViews,
                        f);
        // The same ID checks as the GET endpoint, so the editor placeholder fails in the same way
        // for a bad ID.
        if(embeddedViewOrResponse.isLeft()) {
            return embeddedViewOrResponse.getLeft();
        }
        // Respond with embedded view
        EmbeddedViewAO embeddedView = embeddedViewOrResponse.get();
        // Asks Jira, through the view's application link, for a summary of the saved trace
        // configuration; a failure comes back as a Message instead of an exception.
        Either<Message, Map<String, Object>> traceConfigurationSummary =
                jiraCommunicator.traceConfigurationSummary(
                        embeddedView.getApplicationLinkId(),
                        embeddedView.getObjectId());
        String svg;
        // On failure the status stays 200 and an SVG showing the message is sent, so the editor
        // still draws an image that explains the problem.
        if(traceConfigurationSummary.isLeft()) {
            svg = VelocityUtils.getRenderedTemplate(
                    SVG_PLACEHOLDER_ERROR_PATH,
                    HashMap.<String, Object>of(
                            "generalUtil",
                            GENERAL_UTIL_INSTANCE,
                            "message",
                            traceConfigurationSummary.getLeft()).toJavaMap());
        }
        else {
            // On success the template gets the i18n resolver and the "jira-name" and
            // "trace-configuration-name" values from the summary map, passed as they are, even if
            // absent.
            svg = VelocityUtils.getRenderedTemplate(
                    SVG_PLACEHOLDER_PATH,
                    HashMap.<String, Object>of(
                            "generalUtil",
                            GENERAL_UTIL_INSTANCE,
                            "i18n",
                            f.i18nResolver,
                            "jira-name",
                            traceConfigurationSummary.get()
                                                          .get("jira-name"),
                            "trace-configuration-name",
                            traceConfigurationSummary.get()
                                                          .get("trace-configuration-name"))
                            .toJavaMap());
        }
        // The body is sent with the SVG content type declared by @Produces.
        return Rest.responseWithEntity(Response.Status.OK, Http.CONTENT_TYPE_IMAGE_SVG_XML, svg);
    }

    // Returns the result from JiraCommunicator in a single 200 response: its messages under
    // Rest.MESSAGES_KEY and the configuration list under the key above. Partial failures are
    // therefore reported inside the body rather than as an error status.
    @GET
    @Path(value = "trace-configurations")
    @Operation(
            summary     = "List of all trace configurations accessible to the currently authenticated user.",
            operationId = "getTraceConfigurations")
    @ApiResponse(
            responseCode    = "200",
            description     = "Collection of all accessible trace configurations")
    @AnonymousAllowed
    public Response getTraceConfigurations() {
        Tuple2<MessageSet, List<Map<String, Object>>>
                accessibleSavedTraces =
                jiraCommunicator.accessibleTraceConfigurations();
        // The list is placed in the map as returned; each entry's structure is whatever
        // JiraCommunicator builds.
        Map<String, ?> entity =
                HashMap.<String, Object>of(
                        Rest.MESSAGES_KEY,
                        accessibleSavedTraces._1()
                                             .messages,
                        TRACE_CONFIGURATIONS_BY_APPLICATION_LINK_ID_KEY,
                        accessibleSavedTraces._2())
                        .toJavaMap();
        return Rest.responseWithJSONEntity(Response.Status.OK, entity);
    }

}
