/*
 * Helpers that turn an embedded view ID from a REST path or macro parameter into either the stored
 * EmbeddedViewAO or an error value. The caller passes a ResponseAdapter that decides what the
 * error value R is, so the same checks can yield an HTTP Response for REST endpoints or a plain
 * Message for the macro. validateEmbeddedViewByRawId chains the two steps: it parses the raw
 * string as an integer, then looks the view up, and stops at the first failure.
 */
package vivid.trace.confluence.components;

import io.vavr.control.Either;
import io.vavr.control.Option;

import javax.ws.rs.core.Response;

import vivid.lib.Primitives;
import vivid.lib.ResponseAdapter;
import vivid.lib.messages.VTE20UnknownObject;
import vivid.polypara.annotation.Constant;
import vivid.trace.confluence.ao.EmbeddedViewAO;

/**
 * Functions for validating REST endpoint inputs
 */
public class Validation {

    private Validation() { }

    /**
     * Shared name of the ID parameter, used both as the JAX-RS path parameter and as the macro
     * parameter key, so both callers read the same key.
     */
    @Constant
    public static final String EMBEDDED_VIEW_ID_PATH_PARAM = "embeddedViewId";

    /**
     * Validate the specified embedded view
     *
     * @param embeddedViewId    the embedded view's ID
     */
    @SuppressWarnings("unchecked")
    public static <R> Either<R, EmbeddedViewAO> validateEmbeddedView(
                                      int embeddedViewId,
                                      ResponseAdapter<R> responseAdapter,
                                      EmbeddedViews embeddedViews,
                                      Factory f) {
        Option<EmbeddedViewAO> embeddedViewOption =
                embeddedViews.getEmbeddedView(embeddedViewId);
        // An unknown ID gives a 404-status error built by the adapter; its message names the
        // object type and the ID, e.g. ID 42 yields "42" in the text.
        if(embeddedViewOption.isEmpty()) {
            return Either.left(
                    responseAdapter.responseWithMessage(
                            Response.Status.NOT_FOUND,
                            VTE20UnknownObject.message(
                                    f.i18nResolverOption,
                                    "vivid.trace.confluence.embedded-view-id.name",
                                    Integer.toString(embeddedViewId))));
        }
        return Either.right(embeddedViewOption.get());
    }

    public static <R> Either<R, Integer> validateEmbeddedViewId(
                                      String embeddedViewIdRaw,
                                      ResponseAdapter<R> responseAdapter,
                                      Factory f) {
        // Parsing is delegated to Primitives; a non-integer string such as "abc" yields a message
        // keyed by the parameter name, which asTOrResponse converts into the adapter's R on the
        // Left.
        return Primitives.asTOrResponse(
                responseAdapter,
                Primitives.asIntegerOrMessage(
                        EMBEDDED_VIEW_ID_PATH_PARAM,
                        embeddedViewIdRaw,
                        f.i18nResolver));
    }

    /**
     * Validate the specified embedded view
     *
     * @param embeddedViewIdRaw    embedded view ID
     */
    @SuppressWarnings("unchecked")
    public static <R> Either<R, EmbeddedViewAO> validateEmbeddedViewByRawId(
                                      String embeddedViewIdRaw,
                                      ResponseAdapter<R> responseAdapter,
                                      EmbeddedViews embeddedViews,
                                      Factory f) {
        Either<R, Integer> idOrResponse =
                validateEmbeddedViewId(embeddedViewIdRaw, responseAdapter, f);
        // The Left is rebuilt rather than returned directly because its Right type is Integer, not
        // EmbeddedViewAO; a parse failure therefore never reaches the database lookup.
        if(idOrResponse.isLeft()) { return Either.left(idOrResponse.getLeft()); }
        return validateEmbeddedView(
                idOrResponse.get(),
                responseAdapter,
                embeddedViews,
                f);
    }

}
