package com.norroto.antivirus.booster.cleaner.junk;

import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.manager.JunkPreScanManager;
import com.norroto.antivirus.booster.cleaner.model.event.JunkSizeHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicLong;

import de.greenrobot.event.EventBus;

import static com.norroto.antivirus.booster.cleaner.junk.JunkFixture.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * The background junk pre-scan: its own class, so that no earlier test's pre-scan
 * state (the manager is a process-wide singleton that the app's start-up also calls) is left over.
 */
@RunWith(RobolectricTestRunner.class)
public class JunkPreScanTest {
    public static class SizeSubscriber {
        final AtomicLong posted = new AtomicLong(-1);

        public void onEventMainThread(JunkSizeHolder holder) {
            posted.set(holder.junkSize);
        }
    }

    @Test
    public void preScanPostsItsSizeAndTheHomePageShowsIt() throws Exception {
        new JunkFixture();
        SizeSubscriber subscriber = new SizeSubscriber();
        EventBus.getDefault().register(subscriber);
        ActivityController<MainActivity> home = JunkFixture.startHome();
        final TextView button = home.get().findViewById(R.id.tv_junk_clean_button);
        // as the app's start-up and its hourly routine check do (an earlier call may have begun it)
        JunkPreScanManager.getInstance().tryPreScanJunk();
        waitFor(() -> "Clean 6.3KB+ junk".contentEquals(button.getText()));
        assertEquals(6500, subscriber.posted.get());
        assertEquals(6500, JunkPreScanManager.getInstance().getLastPreScanJunkSize());
        EventBus.getDefault().unregister(subscriber);
        home.pause().stop().destroy();
    }
}
