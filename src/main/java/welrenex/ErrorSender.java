/*
 * Posts one error report as a form to the log URL with this reporter's path added. Each connect
 * and each read may take up to ten seconds. After the answer is read, it logs the report type and
 * hands the answer to the callback.
 */
package welrenex;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts reports to the log URL that its holder gives, then calls back with the answer.
 */
public final class ErrorSender {

    private final ErrorLog errorLog;
    private final ErrorReporter reporter;
    private final Callback callback;
    private final ResultHolder<String> logUrl;

    public ErrorSender(ErrorLog errorLog, ErrorReporter reporter, Callback callback, ResultHolder<String> logUrl) {
        this.errorLog = errorLog;
        this.reporter = reporter;
        this.callback = callback;
        this.logUrl = logUrl;
    }

    public void send(ErrorReport report) throws IOException, HttpUnauthorizedException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // The log URL is read from the holder at each send. If the request throws, neither the log
        // line nor the callback runs.
        HttpResponse response = HttpUtil.execute(reporter.target(logUrl.get()), headers, "POST", report.toBody(), 10000);
        errorLog.log("sent " + report.getType());
        callback.call(response);
    }
}
