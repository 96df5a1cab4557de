package welrenex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what the error sender does, each line after its prefix.
 */
public final class ErrorLog {

    private static final Logger log = LoggerFactory.getLogger(ErrorLog.class);
    private final String prefix;

    public ErrorLog(String prefix) {
        this.prefix = prefix;
    }

    void log(String message) {
        log.info(prefix + message);
    }
}
