/*
 * Wraps an OkHttp MockWebServer as its own Dispatcher so tests can serve fixed bodies by path,
 * inspect every request afterward, and point the app's manifest meta-data at the server. route
 * fills the routes map, dispatch records each incoming request and answers from that map, and
 * requestsTo filters the recorded list by path. Both collections are concurrent types because
 * MockWebServer calls dispatch on its own threads while the test thread reads them. idleUntil
 * pumps Robolectric's main looper while it waits, so callbacks posted there get to run.
 */
package welrenex;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.RuntimeEnvironment;

/**
 * The ad server's part, on localhost: each path answers its body (404 when none), and every
 * request is kept.
 */
public final class AdServer extends Dispatcher {

    public final MockWebServer server = new MockWebServer();
    /**
     * Keyed by encoded path alone, so the query string never affects the choice: a request for
     * /a/ad3?w=480 gets the body routed at "/a/ad3".
     */
    public final Map<String, MockResponse> routes = new ConcurrentHashMap<String, MockResponse>();
    /**
     * Every request in arrival order, including those answered with 404.
     */
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<RecordedRequest>();

    public AdServer(int port) throws IOException {
        server.setDispatcher(this);
        // Port 0, as the no-argument constructor passes, lets the system pick a free port.
        server.start(port);
    }

    public AdServer() throws IOException {
        this(0);
    }

    public AdServer route(String path, String body) {
        // Routing the same path again replaces its earlier response.
        routes.put(path, new MockResponse().setBody(body));
        return this;
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        // encodedPath leaves out the query, which is why routes match on the path alone.
        MockResponse response = routes.get(request.getRequestUrl().encodedPath());
        return response != null ? response : new MockResponse().setResponseCode(404);
    }

    /** The requests to a path, in order. */
    public List<RecordedRequest> requestsTo(String path) {
        // A new list built at call time, so requests that arrive later do not show up in it.
        List<RecordedRequest> found = new CopyOnWriteArrayList<RecordedRequest>();
        for (RecordedRequest request : requests) {
            if (request.getRequestUrl().encodedPath().equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Points the app's manifest meta-data at this server: /config, /log, and the capping switch. */
    public AdServer pointAppHere(boolean capping) {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Robolectric's shadow PackageManager exposes the installed package's info for change in
        // place, so code that reads the manifest meta-data after this call sees this server's
        // URLs.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName);
        Bundle metaData = info.applicationInfo.metaData;
        metaData.putString(DeviceAdContext.CONFIG_URL, url("/config"));
        metaData.putString(DeviceAdContext.LOG_URL, url("/log"));
        metaData.putBoolean(DeviceAdContext.CAPPING_ENABLED, capping);
        return this;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        // The condition is checked before each idle, so a condition that already holds returns at
        // once without running the looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks queued on the main looper; the 10 ms sleep then gives background
            // threads time to move on between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void stop() throws IOException {
        server.shutdown();
    }
}
