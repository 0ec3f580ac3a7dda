/*
 * Serves the product's OpenAPI JSON document as a JAX-RS response that is built once and then
 * reused. The synchronized getOpenAPIDefinition builds the response on the first call, so that
 * caller's UriInfo fixes the servers URL for every later caller. createResponse loads the
 * classpath resource, parses it into a map, and replaces its "servers" entry with the running base
 * path. It then writes the map back to JSON. A missing resource or a read or write failure gives a
 * 500 message response, and that response is kept like a successful one.
 */
package vivid.lib.rest;

import com.atlassian.sal.api.message.I18nResolver;

import io.vavr.control.Option;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import vivid.lib.ClassLoaderUtils;
import vivid.lib.ProductIdentity;
import vivid.lib.messages.VTE19InternalError;

public class OpenAPIDefinitionCache {

  static private final String openapiDefinitionResourcePath(ProductIdentity productIdentity) {
    // For the artifact id vivid-trace-confluence-addon this yields
    // "/openapi/vivid-trace-confluence-addon-openapi.json", looked up relative to this class's
    // loader.
    return "/openapi/" + productIdentity.mavenArtifactId() + "-openapi.json";
  }

  /**
   * Stays null until the first call, and is written only inside the synchronized getter, so
   * concurrent first calls build the response once.
   */
  static private Response cachedOpenAPIDefinitionResponse = null;

  private OpenAPIDefinitionCache() { }

  static public final synchronized Response getOpenAPIDefinition(
    I18nResolver i18nResolver,
    UriInfo uriInfo,
    ProductIdentity productIdentity
  ) {
    if (cachedOpenAPIDefinitionResponse == null) {
        cachedOpenAPIDefinitionResponse = createResponse(i18nResolver, uriInfo, productIdentity);
    }
    return cachedOpenAPIDefinitionResponse;
  }

  static final private Response createResponse(I18nResolver i18nResolver, UriInfo uriInfo, ProductIdentity productIdentity) {
    final String resourcePath = openapiDefinitionResourcePath(productIdentity);
    final InputStream resource = ClassLoaderUtils.getResourceAsStream(
            resourcePath,
            OpenAPIDefinitionCache.class
    );
    // Returned before parsing; the error message names the path that was tried.
    if (Objects.isNull(resource)) {
      return Rest.responseWithMessage(
              Response.Status.INTERNAL_SERVER_ERROR,
              VTE19InternalError.message(
                      Option.of(i18nResolver),
                      "Could not read the OpenAPI document at resource path: " + resourcePath
              )
      );
    }
    try {
      // deserialize as a map
      Map<Object, Object> doc = new ObjectMapper().readValue(
              resource,
              new TypeReference<Map<Object, Object>>() { }
      );
      // manipulate servers element to reflect the actual base url where we are running
      final String rawPath = uriInfo.getBaseUri().getPath();
      // Drops everything after the last slash; a base path of "/rest/api/1/" becomes
      // "/rest/api/1", and "/a/b" becomes "/a".
      final String baseUrl = rawPath.substring(0, rawPath.lastIndexOf('/'));
      final TreeMap<String, String> server = new TreeMap<>();
      server.put("url", baseUrl);
      // Overwrites any servers list in the file with a one-element array; the TreeMap is written
      // as the JSON object {"url": baseUrl}.
      doc.put("servers", new Object[]{ server });
      // reserialize the updated document
      final String json = new ObjectMapper().writeValueAsString(doc);
      return Response.status(Response.Status.OK).type("application/json").entity(json).build();
    } catch (IOException e) {
      return Rest.responseWithMessage(
              Response.Status.INTERNAL_SERVER_ERROR,
              VTE19InternalError.message(
                      Option.of(i18nResolver),
                      "Could not process the OpenAPI document at resource path: " + resourcePath
              )
      );
    }
  }
}
