/*
 * Holds the parts of one log entry and joins them into a single line in toString: the prefix, then
 * the code and the metadata when present, each followed by a space, then the message, then the
 * writing class's simple name in parentheses.
 */
package lorlerix.analysis.utils;

/**
 * One line of the analysis log: an optional message code and metadata, the message and the class
 * that wrote it.
 */
public class ViaMessage {

    private final String prefix;
    private final String message;
    private final Class callingClass;
    private final MessageCode messageCode;
    private final String metadata;

    public ViaMessage(String prefix, String message, Class callingClass) {
        this(prefix, message, callingClass, null, null);
    }

    public ViaMessage(String prefix, String message, Class callingClass, MessageCode messageCode, String metadata) {
        this.prefix = prefix;
        this.message = message;
        this.callingClass = callingClass;
        this.messageCode = messageCode;
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        // The prefix must not be null, because StringBuilder's constructor throws on a null
        // string.
        StringBuilder line = new StringBuilder(prefix);
        if (messageCode != null) {
            line.append(messageCode).append(' ');
        }
        // Empty metadata is skipped just like null, so no stray double space appears.
        if (metadata != null && !metadata.isEmpty()) {
            line.append(metadata).append(' ');
        }
        line.append(message);
        if (callingClass != null) {
            line.append(" (").append(callingClass.getSimpleName()).append(')');
        }
        // The logger test expects code EUA110, metadata a.js and message "failed to convert" from
        // LoggerQueueSingletonTest to come out as "[EUA110] a.js failed to convert
        // (LoggerQueueSingletonTest)".
        return line.toString();
    }
}
