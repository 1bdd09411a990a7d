/*
 * Checks that ServerConfigUtil.sendUpdateRequestPost reports to its callback on each call, against
 * the FakeServer started before the class: first with true and the config JSON being served, then
 * with false once the server drops /config connections.
 */
package com.norroto.antivirus.booster.cleaner.server;

import com.norroto.antivirus.booster.cleaner.util.ServerConfigUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigCallbackTest {
    @BeforeClass
    public static void startServer() throws Exception {
        FakeServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        FakeServer.stop();
    }

    /** The config request tells its caller success with the server's answer, and failure when the connection drops. */
    @Test
    public void configRequestReportsSuccessWithTheAnswerAndFailureOnANetworkError() throws Exception {
        // The callback may run on another thread while await polls the list from the test thread,
        // so the list has to stand concurrent adds and reads.
        List<String> results = new CopyOnWriteArrayList<>();
        ServerConfigUtil.DataUpdateCallback callback = (success, data) -> results.add(success + " " + data);
        ServerConfigUtil.sendUpdateRequestPost(callback);
        FakeServer.await("the answer", () -> results.size() == 1);
        // Compared with whatever FakeServer.config holds now, since that is the body the
        // dispatcher returned.
        assertEquals("true " + FakeServer.config, results.get(0));

        // From here on, the dispatcher answers /config by disconnecting and does not record the
        // request.
        FakeServer.failConfig = true;
        ServerConfigUtil.sendUpdateRequestPost(callback);
        FakeServer.await("the failure", () -> results.size() == 2);
        // Only the prefix is asserted; the data passed on failure is not checked.
        assertTrue(results.get(1), results.get(1).startsWith("false "));
    }
}
