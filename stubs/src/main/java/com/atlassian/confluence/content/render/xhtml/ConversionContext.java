package com.atlassian.confluence.content.render.xhtml;

/** Stand-in for the Confluence API type of this name: the project calls none of its members. */
public interface ConversionContext {
}
