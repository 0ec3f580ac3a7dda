package com.atlassian.confluence.macro;

/** Stand-in for the Confluence API type of this name. */
public class MacroExecutionException extends Exception {
}
