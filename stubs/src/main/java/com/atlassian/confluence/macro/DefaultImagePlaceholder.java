package com.atlassian.confluence.macro;

import com.atlassian.confluence.pages.thumbnail.Dimensions;

/** Stand-in for the Confluence API type of this name: the image the editor shows in a macro's place. */
public class DefaultImagePlaceholder implements ImagePlaceholder {
    private final String url;
    private final boolean applyPlaceholderChrome;
    private final Dimensions dimensions;

    public DefaultImagePlaceholder(final String url, final boolean applyPlaceholderChrome, final Dimensions dimensions) {
        this.url = url;
        this.applyPlaceholderChrome = applyPlaceholderChrome;
        this.dimensions = dimensions;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
