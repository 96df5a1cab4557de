package welrenex;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where reports go: the log URL followed by this reporter's path.
 */
public final class ErrorReporter {

    private final String path;

    public ErrorReporter(String path) {
        this.path = path;
    }

    URL target(String logUrl) throws MalformedURLException {
        return new URL(logUrl + path);
    }
}
