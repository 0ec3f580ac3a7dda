package com.atlassian.confluence.pages.thumbnail;

/** Stand-in for the Confluence API type of this name: an image's width and height. */
public class Dimensions {
    public final int width;
    public final int height;

    public Dimensions(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
}
