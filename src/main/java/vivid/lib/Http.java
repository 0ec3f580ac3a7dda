/*
 * Names HTTP headers by their wire spelling and holds content-type values, the text ones including
 * a UTF-8 charset.
 */
package vivid.lib;

import vivid.polypara.annotation.Constant;

public class Http {
    public enum Header {
        CACHE_CONTROL("Cache-Control"),
        CONTENT_TYPE("Content-Type"),
        PRAGMA("Pragma");

        /**
         * Exact header name as sent on the wire, e.g. "Cache-Control".
         */
        public final String value;

        Header(String value) {
            this.value = value;
        }
    }

    @Constant public static final String CONTENT_TYPE_IMAGE_SVG_XML = "image/svg+xml";
    @Constant public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json;charset=utf-8";
    @Constant public static final String CONTENT_TYPE_TEXT_HTML = "text/html;charset=utf-8";
}
