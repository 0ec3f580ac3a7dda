package vivid.lib.messages;

/**
 * The markup a message's text may carry.
 */
public enum MessageFormat {
    HTML,
    PLAIN_TEXT
}
