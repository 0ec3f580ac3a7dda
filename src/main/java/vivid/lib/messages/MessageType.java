package vivid.lib.messages;

/**
 * The severity of a message. CodedMessage derives it from the VTE or VTW class name prefix.
 */
public enum MessageType {
    ERROR,
    WARNING
}
