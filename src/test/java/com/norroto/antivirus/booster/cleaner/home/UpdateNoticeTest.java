/*
 * Checks that a newer version offered by a mock web server ends in a notification whose tap opens
 * the store page, and that the home screen then shows the update dialog. One MockWebServer, shared
 * by the whole class, answers paths under /update with a JSON offer of versionCode 2 and answers
 * anything else with 404. The test makes no request itself; it only waits until notification id
 * 256 appears, fires it and inspects what follows.
 */
package com.norroto.antivirus.booster.cleaner.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.view.dialog.UpdateDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.app;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.nextStartedActivity;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update notice: the server offers version 2 over the installed 1. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeTest {
    /**
     * Used both in the offer's url field and as the expected data of the view intent, so both
     * sides compare the same string.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.norroto.antivirus.booster.cleaner";
    private static MockWebServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HomeTestSupport.startServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Prefix match, so a query string or a deeper path under /update gets the same
                // offer.
                if (request.getPath().startsWith("/update")) {
                    return new MockResponse().setBody("{\"versionCode\":2,\"versionName\":\"1.1\",\"title\":\"New\","
                            + "\"description\":\"Faster\",\"url\":\"" + STORE + "\",\"googlePlay\":true}");
                }
                // Every other request fails with 404 rather than returning data.
                return new MockResponse().setResponseCode(404);
            }
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void newerVersionPostsTheUpdateNoticeThatOpensTheStore() throws Exception {
        final ShadowNotificationManager notices =
                shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        // getNotification returns null until something posts id 256; waitFor polls for it.
        waitFor(() -> notices.getNotification(256) != null);
        Notification notice = notices.getNotification(256);
        // Sending the content PendingIntent directly acts as the user's tap, and idle(100) lets
        // the resulting activity start be recorded.
        notice.contentIntent.send();
        HomeTestSupport.idle(100);
        Intent store = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        // the home screen offers it once in the update dialog
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
    }
}
