/*
 * Holds the fields of one error report and joins them, in a fixed order, into a form body of
 * key=value pairs separated by "&". toBody encodes no value, including the message, so every value
 * must already be fit for a form body when the report is built.
 */
package welrenex;

/**
 * One report for the ad server's log, sent as a form. The message comes URL-encoded.
 */
public final class ErrorReport {

    private final String errorCode;
    private final String deviceId;
    private final int partnerId;
    private final String configVersion;
    private final String sequence;
    private final String type;
    private final int severity;
    private final String message;
    private final String version;

    public ErrorReport(String errorCode, String deviceId, int partnerId, String configVersion, String sequence, String type,
                       int severity, String message, String version) {
        this.errorCode = errorCode;
        this.deviceId = deviceId;
        this.partnerId = partnerId;
        this.configVersion = configVersion;
        this.sequence = sequence;
        this.type = type;
        this.severity = severity;
        this.message = message;
        this.version = version;
    }

    /**
     * ErrorSender reads the type only to log which report it has just sent.
     */
    String getType() {
        return type;
    }

    String toBody() {
        return "code=" + errorCode + "&device=" + deviceId + "&pi=" + partnerId + "&cv=" + configVersion + "&seq=" + sequence
                + "&type=" + type + "&severity=" + severity + "&message=" + message + "&v=" + version;
    }
}
