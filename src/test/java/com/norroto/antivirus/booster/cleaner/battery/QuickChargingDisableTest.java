/*
 * Checks that the charging screen's menu turns quick charging off. The more button opens the menu
 * and its disable item opens a dialog; the dialog's ok button must close it and store false under
 * quick_charging_enable. The page then hides its more button. After an unplug and replug and 500
 * ms of idling, QuickChargingActivity must not be started.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.app.Dialog;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.QuickChargingActivity;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The charging screen's menu: its dialog turns the feature off. */
@RunWith(RobolectricTestRunner.class)
public class QuickChargingDisableTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void theDialogTurnsTheFeatureOffAndTheNextChargeOpensNothing() throws Exception {
        QuickChargingActivity page = Device.chargingScreen(50);
        page.findViewById(R.id.layout_quick_charging_more).performClick();
        page.findViewById(R.id.layout_menu_quick_charging_disable).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
        // The default of true means this passes only if false was actually written.
        assertFalse(Prefs.getBoolean("quick_charging_enable", true));
        // Once the feature is off, the page itself must hide the button that leads to the menu.
        assertEquals(View.GONE, page.findViewById(R.id.layout_quick_charging_more).getVisibility());

        // The first page is closed before the replug, so it cannot count as the new start.
        Device.closeAll();
        Device.unplugged(50);
        Device.charging(50);
        Device.idle(500);
        assertFalse(Device.wasStarted(QuickChargingActivity.class));
    }
}
