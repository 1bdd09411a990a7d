package com.norroto.antivirus.booster.cleaner.locker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerActivity;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static com.norroto.antivirus.booster.cleaner.locker.Locker.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    /**
     * From the locker card a PIN is set and two apps are locked from their rows, one found by a
     * lower-case search; the runtime that the app's start launches covers a locked app that
     * usage stats show in front, and not an unlocked one. The keypad is inflated once however
     * often the app in front changes.
     */
    @Test
    public void lockedAppInFrontIsCovered() throws Exception {
        ChildLockerActivity locker = setPinAndLock("Notes");
        ((EditText) locker.findViewById(R.id.et_app_filter)).setText("whats");
        final ListView recommended = locker.findViewById(R.id.recomendgamelist);
        waitFor(() -> recommended.getAdapter().getCount() == 1);
        lockRow(locker, "WhatsApp");
        waitFor(() -> LockerAppDao.getLockerAppList().size() == 2);
        assertEquals(new HashSet<>(Arrays.asList(WHATSAPP, NOTES)), new HashSet<>(LockerAppDao.getLockerAppList()));

        bringToFront(INSTAGRAM);
        idle(1500);
        assertNull(cover());
        View cover = coverFor(WHATSAPP);
        assertEquals("WhatsApp", ((TextView) cover.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals(1, ((ViewGroup) cover.findViewById(R.id.lock_lionlockview)).getChildCount());
    }
}
