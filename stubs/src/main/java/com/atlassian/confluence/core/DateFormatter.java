package com.atlassian.confluence.core;

import java.util.Date;

/** Stand-in for the Confluence API type of this name. */
public interface DateFormatter {
    String format(Date date);
}
