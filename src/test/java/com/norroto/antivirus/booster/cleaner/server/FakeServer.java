package com.norroto.antivirus.booster.cleaner.server;

import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The maker's server for the tests: a MockWebServer on the port of the app's server_url
 * (http://127.0.0.1:8765), started in @BeforeClass so that it is up before Robolectric creates the
 * application. It answers /config with {@link #config} (or drops the connection while
 * {@link #failConfig} is set), the reports with "0" (or drops it while {@link #failReports} is set), /upload with 200, /update with 404, and records
 * every request it answers.
 */
final class FakeServer {
    static final int PORT = 8765;
    static volatile String config = config(0);
    static volatile boolean failReports;
    static volatile boolean failConfig;
    static final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private static MockWebServer server;

    private FakeServer() {
    }

    /** The server's config JSON with the given value of the switch main_security_ad. */
    static String config(int mainSecurityAd) {
        return "{\"data\":{\"google_play_rate\":{\"lang\":[\"en\"],\"enable\":1},\"update_interval\":2,"
                + "\"main_security_ad\":" + mainSecurityAd + "}}";
    }

    static void start() throws Exception {
        // Another build on this machine may hold the port for a while; a server that failed to bind can't start again.
        for (int i = 0; ; i++) {
            try {
                newServer().start(PORT);
                return;
            } catch (BindException e) {
                if (i == 120) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    private static MockWebServer newServer() {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/report/") && failReports || path.equals("/config") && failConfig) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                requests.add(request);
                if (path.equals("/config")) {
                    return new MockResponse().setBody(config);
                } else if (path.startsWith("/report/")) {
                    return new MockResponse().setBody("0");
                } else if (path.equals("/upload")) {
                    return new MockResponse().setBody("{\"code\":0}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        return server;
    }

    static void stop() throws IOException {
        server.shutdown();
    }

    /** The bodies of the requests recorded for the path, in order. */
    static List<String> bodies(String path) {
        List<String> list = new ArrayList<>();
        for (RecordedRequest r : requests) {
            if (r.getPath().equals(path)) {
                list.add(r.getBody().clone().readUtf8());
            }
        }
        return list;
    }

    /** Runs the main looper and lets the app's threads work until the condition holds (30 s at most). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }
}
