/*
 * Drives the child-locker menu's email form under Robolectric. A locker with a PIN is opened, its
 * title-bar button starts the menu, and the test builds that menu from the started intent because
 * Robolectric records started activities without running them. A confirm with two matching but
 * malformed entries must show the second tips toast and leave both fields text-class. Matching
 * well-formed entries must then finish the menu and be stored in LockerPrefs.
 */
package com.norroto.antivirus.booster.cleaner.locker;

import android.text.InputType;
import android.widget.EditText;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerActivity;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import thirdparty.locker.util.LockerPrefs;

import static com.norroto.antivirus.booster.cleaner.locker.Locker.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MenuEmailTest {
    /**
     * The menu's email form refuses an invalid address and stays a text form, so the address can
     * be corrected and saved.
     */
    @Test
    public void invalidAddressCanBeCorrected() throws Exception {
        ChildLockerActivity locker = setPinAndLock();
        locker.findViewById(R.id.img_right_titile).performClick();
        ChildLockerMenuActivity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class, nextStarted(locker)).setup().get();
        menu.findViewById(R.id.layout_change_email).performClick();
        EditText first = menu.findViewById(R.id.email_set_1st);
        EditText second = menu.findViewById(R.id.email_set_2nd);
        first.setText("owner");
        second.setText("owner");
        menu.findViewById(R.id.set_security_email_Confirm).performClick();
        assertEquals(app().getString(R.string.lock_email_dialog_tips2), ShadowToast.getTextOfLatestToast());
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so a text field with the email
        // variation (0x21) still compares as TYPE_CLASS_TEXT (0x01), while a number or phone class
        // would not.
        assertEquals(InputType.TYPE_CLASS_TEXT, first.getInputType() & InputType.TYPE_MASK_CLASS);
        assertEquals(InputType.TYPE_CLASS_TEXT, second.getInputType() & InputType.TYPE_MASK_CLASS);

        first.setText("owner@example.com");
        second.setText("owner@example.com");
        menu.findViewById(R.id.set_security_email_Confirm).performClick();
        assertTrue(menu.isFinishing());
        assertEquals("owner@example.com", new LockerPrefs(app()).getString(R.string.pref_key_lock_emailaddr));
    }
}
