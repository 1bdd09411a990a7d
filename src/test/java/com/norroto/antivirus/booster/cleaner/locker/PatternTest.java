/*
 * Switches the locker's password type to pattern through the menu, then checks that the cover of a
 * locked app takes a pattern. The menu's result is handed back to the locker with receiveResult,
 * since Robolectric does not route results between the activities it builds. Only after that is
 * the password panel expected to take the new pattern and hide. The remaining steps work on the
 * one cover view returned by coverFor.
 */
package com.norroto.antivirus.booster.cleaner.locker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerActivity;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerMenuActivity;
import com.norroto.antivirus.booster.cleaner.model.dao.IllegalAccessDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import thirdparty.locker.view.PatternView;

import static com.norroto.antivirus.booster.cleaner.locker.Locker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatternTest {
    /**
     * The menu's password type "pattern" makes the change ask for a pattern; the cover then
     * asks for it: a wrong one is shown red for a second, without blocking the UI thread,
     * and logged; the right one removes the cover.
     */
    @Test
    public void patternChosenInMenuUnlocksCover() throws Exception {
        ChildLockerActivity locker = setPinAndLock("WhatsApp");
        locker.findViewById(R.id.img_right_titile).performClick();
        Intent menuIntent = nextStarted(locker);
        ChildLockerMenuActivity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class, menuIntent).setup().get();
        menu.findViewById(R.id.layout_change_password).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.list_of_pwdtype);
        // Position 1 of the type list is the pattern entry, the choice that must make the menu
        // finish with RESULT_FIRST_USER.
        shadowOf(types).performItemClick(1);
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(menu).getResultCode());
        shadowOf(locker).receiveResult(menuIntent, Activity.RESULT_FIRST_USER, null);

        View panel = locker.findViewById(R.id.layout_password_panel);
        // The pattern is drawn twice, once to set it and once to confirm it; only then is the
        // panel expected GONE.
        drawPattern(panel, PATTERN);
        drawPattern(panel, PATTERN);
        assertEquals(View.GONE, panel.getVisibility());

        View cover = coverFor(WHATSAPP);
        drawPattern(cover, "123");
        PatternView grid = cover.findViewById(R.id.passwordPatternView);
        assertEquals(PatternView.DisplayMode.Wrong, grid.getDisplayMode());
        // The same cover object must still be shown after the refused pattern, so a wrong entry
        // neither removes nor replaces it.
        assertSame(cover, cover());
        // The log entry and the return from Wrong to Correct both happen later, so they are polled
        // rather than asserted at once.
        waitFor(() -> IllegalAccessDao.getIllegalAccessInfoList().size() == 1);
        waitFor(() -> grid.getDisplayMode() == PatternView.DisplayMode.Correct);
        drawPattern(cover, PATTERN);
        assertNull(cover());
    }
}
