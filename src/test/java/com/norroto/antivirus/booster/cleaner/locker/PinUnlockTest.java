/*
 * Checks that failed PINs on a locked app's cover reach the illegal-access log and the screens
 * that read it. logRows builds IllegalAccessActivity from an intent that the locker or the menu
 * started, and reads the app name of each row. The cover from coverFor is reused for every entry,
 * so the counts add up: four wrong PINs make four log entries, and the right PIN adds none.
 */
package com.norroto.antivirus.booster.cleaner.locker;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerActivity;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerMenuActivity;
import com.norroto.antivirus.booster.cleaner.activity.IllegalAccessActivity;
import com.norroto.antivirus.booster.cleaner.model.dao.IllegalAccessDao;
import com.norroto.antivirus.booster.cleaner.view.dialog.CountdownDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.norroto.antivirus.booster.cleaner.locker.Locker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinUnlockTest {
    /**
     * A wrong PIN on the cover is refused and logged: the locker row of that app opens the log
     * screen for it (through IllegalAccessUpdatedEvent), and the menu's log lists it. From the
     * fourth wrong PIN a countdown is shown; the right PIN then removes the cover.
     */
    @Test
    public void wrongPinIsLoggedRightPinRemovesCover() throws Exception {
        final ChildLockerActivity locker = setPinAndLock("WhatsApp");
        View cover = coverFor(WHATSAPP);
        // The invalid-password toast shows this PIN is refused; it is the first of the four wrong
        // entries.
        pressPin(cover, "1111");
        assertSame(cover, cover());
        assertEquals(app().getString(R.string.locker_invalid_password), ShadowToast.getTextOfLatestToast());
        waitFor(() -> IllegalAccessDao.getIllegalAccessInfoList().size() == 1);

        final View row = row((ListView) locker.findViewById(R.id.recomendgamelist), "WhatsApp");
        // Clicking on every poll round, rather than once, lets the test go on as soon as some
        // click starts an activity; peek leaves that intent queued so getNextStartedActivity can
        // take it below.
        waitFor(() -> {
            row.findViewById(R.id.layout_root).performClick();
            return shadowOf(locker).peekNextStartedActivity() != null;
        });
        Intent appLog = shadowOf(locker).getNextStartedActivity();
        assertEquals(WHATSAPP, appLog.getStringExtra("package_name"));
        assertEquals("WhatsApp", logRows(appLog)[0]);

        locker.findViewById(R.id.img_right_titile).performClick();
        ChildLockerMenuActivity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class, nextStarted(locker)).setup().get();
        menu.findViewById(R.id.layout_illegal_access_entry).performClick();
        assertArrayEquals(new String[]{"WhatsApp"}, logRows(nextStarted(menu)));

        // Three more wrong PINs bring the total to four, the entry from which the countdown dialog
        // is expected.
        pressPin(cover, "1111");
        pressPin(cover, "1111");
        pressPin(cover, "1111");
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown instanceof CountdownDialog && countdown.isShowing());
        // The right PIN is pressed only after the countdown has closed.
        waitFor(() -> !countdown.isShowing());
        pressPin(cover, PIN);
        assertNull(cover());
        assertEquals(4, IllegalAccessDao.getIllegalAccessInfoList().size());
    }

    private static String[] logRows(Intent intent) {
        assertEquals(IllegalAccessActivity.class.getName(), intent.getComponent().getClassName());
        IllegalAccessActivity log = Robolectric.buildActivity(IllegalAccessActivity.class, intent).setup().get();
        ListView list = log.findViewById(R.id.list_illegal_access);
        // getChildCount counts only the rows the ListView has laid out as child views, so the
        // array holds the visible rows, top first.
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.tv_illegal_access_app)).getText().toString();
        }
        return names;
    }
}
