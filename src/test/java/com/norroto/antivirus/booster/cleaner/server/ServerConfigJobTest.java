package com.norroto.antivirus.booster.cleaner.server;

import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.manager.ServerConfigManager;
import com.norroto.antivirus.booster.cleaner.model.dao.ServerConfigDao;
import com.norroto.antivirus.booster.cleaner.model.event.RoutineCheckEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigJobTest {
    @BeforeClass
    public static void startServer() throws Exception {
        FakeServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        FakeServer.stop();
    }

    /**
     * The app's start asks the server for its config, follows its switches and stores it; once the
     * update interval (2 h) has passed, the routine check fetches it again and a changed switch is
     * followed, with one stored copy left; so is the rate switch of a config whose rate section has
     * no language list.
     */
    @Test
    public void startFetchesConfigAndFollowsChangedSwitch() throws Exception {
        ServerConfigManager config = ServerConfigManager.getInstance();
        FakeServer.await("the config", () -> !config.isMainSecurityAdEnable());
        assertTrue(FakeServer.bodies("/config").get(0).contains("\"type\":\"update_controller\""));
        FakeServer.await("the stored config", () -> ServerConfigDao.getConfiguration().size() == 1);

        FakeServer.config = FakeServer.config(1);
        Prefs.setLong("config_update_last_time", System.currentTimeMillis() - 2 * 3600 * 1000L);
        EventBus.getDefault().post(new RoutineCheckEvent());
        FakeServer.await("the changed switch", config::isMainSecurityAdEnable);
        FakeServer.await("the new stored config",
                () -> ServerConfigDao.getConfiguration().stream()
                        .anyMatch(info -> FakeServer.config(1).equals(info.dataJson)));
        assertEquals(1, ServerConfigDao.getConfiguration().size());

        FakeServer.config = "{\"data\":{\"google_play_rate\":{\"enable\":0},\"update_interval\":2}}";
        Prefs.setLong("config_update_last_time", System.currentTimeMillis() - 2 * 3600 * 1000L);
        EventBus.getDefault().post(new RoutineCheckEvent());
        FakeServer.await("the rate switch of a config without languages", () -> !config.isGoogleRateEnable());
        assertTrue(config.getGoogleRateLanguageList().isEmpty());
    }
}
