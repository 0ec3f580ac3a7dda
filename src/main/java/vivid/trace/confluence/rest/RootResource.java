/*
 * REST resource at the plugin's root path serving two read-only documents: the OpenAPI definition
 * of the REST API and a fixed map identifying this release. Both endpoints are marked
 * @AnonymousAllowed, so no login is required. The identity map is built once when the class loads
 * from VividTraceForConfluenceProductIdentity constants; the OpenAPI endpoint hands its request
 * URI to OpenAPIDefinitionCache.
 */
package vivid.trace.confluence.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.vavr.collection.HashMap;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import vivid.lib.messages.CodedMessage;
import vivid.lib.rest.OpenAPIDefinitionCache;
import vivid.lib.rest.Rest;
import vivid.trace.confluence.VividTraceForConfluenceProductIdentity;
import vivid.trace.confluence.components.Factory;

/**
 * Resource for various information related to the Vivid Trace for Confluence
 * add-on
 */
@Path("/")
@Consumes({"application/json"})
@Produces({"application/json"})
@Tag(
        name = "addon",
        description = "Vivid Trace for Confluence add-on configuration")
public class RootResource {

    // Only the i18n resolver is used, to localize the OpenAPI definition or its error message.
    private final Factory f;

    public RootResource(Factory factory) {
        this.f = factory;
    }

    // Static, so it is built once when the class loads; every identity response is converted from
    // this same map, and its keys are the JSON field names clients see.
    private static final HashMap<String, Object>
            IDENTITY_MAP =
                HashMap.<String, Object>of(
                        "product-full-name",
                        VividTraceForConfluenceProductIdentity.FULL_NAME,
                        "product-name",
                        VividTraceForConfluenceProductIdentity.FAMILY_NAME,
                        "product-version",
                        VividTraceForConfluenceProductIdentity.VERSION,
                        "release-date",
                        VividTraceForConfluenceProductIdentity.RELEASE_DATE,
                        "rest-api-versions",
                        VividTraceForConfluenceProductIdentity.REST_API_VERSIONS,
                        "vcs",
                        VividTraceForConfluenceProductIdentity.VCS);

    /**
     * Produces an OpenAPI definition of the core Vivid Trace for Confluence
     * REST API
     *
     * @param uriInfo    REST API URI info
     *
     * @return OpenAPI definition
     */
    @Path("api")
    @GET
    @Operation(
            summary     = "Vivid Trace for Confluence OpenAPI definition",
            operationId = "api")
    @ApiResponses(value = {
            @ApiResponse(
                    responseCode    = "200",
                    description     = "Vivid Trace for Confluence OpenAPI definition",
                    content         = @Content(
                            schema = @Schema(implementation = String.class,
                                             format = javax.ws.rs.core.MediaType.APPLICATION_JSON))),
            @ApiResponse(
                    responseCode    = "500",
                    description     = "Could not produce the Vivid Trace for Confluence OpenAPI definition",
                    content         = @Content(schema = @Schema(implementation = CodedMessage.class)))
    })
    @AnonymousAllowed
    public Response getOpenAPIDefinition(@Context UriInfo uriInfo) {
        // Producing the definition, and the 500 response declared above when that fails, are
        // handled by OpenAPIDefinitionCache. The request's UriInfo is passed so the definition can
        // reflect the URI through which the API was reached.
        return OpenAPIDefinitionCache.getOpenAPIDefinition(
                f.i18nResolver,
                uriInfo,
                VividTraceForConfluenceProductIdentity.instance);
    }

    /**
     * Retrieves information that identifies a particular release of Vivid Trace
     * for Confluence
     *
     * @return product identity information
     */
    @Path("identity")
    @GET
    @Operation(
            summary     = "Information identifying this release of Vivid Trace for Confluence",
            operationId = "identity")
    @ApiResponse(
            responseCode    = "200",
            description     = "Vivid Trace for Confluence release identity info",
            content         = @Content(schema = @Schema(implementation = Map.class)))
    @AnonymousAllowed
    public Response getIdentity() {
        // Always answers 200, since the content comes only from constants.
        return Rest.responseWithJSONEntity(Response.Status.OK,
                                           IDENTITY_MAP.toJavaMap());
    }

}
