package com.atlassian.webresource.api.assembler;

/** Stand-in for the Atlassian web resource API type of this name. */
public interface WebResourceAssembler {
    RequiredResources resources();
}
