/*
 * Relative REST resource paths that the resource classes in this package bind through @Path, e.g.
 * "embedded-view".
 */
package vivid.trace.confluence.rest;

import vivid.polypara.annotation.Constant;

/**
 * Static constants for the add-on
 */
public class Static {

    @Constant
    static final String
            ADD_ON_REST_RESOURCE_PATH
            = "addon";

    @Constant
    static final String
            INTEGRITY_REST_RESOURCE_PATH
            = "integrity";

    @Constant
    static final String
            EMBEDDED_VIEW_REST_RESOURCE_PATH
            = "embedded-view";

    private Static() { }

}
