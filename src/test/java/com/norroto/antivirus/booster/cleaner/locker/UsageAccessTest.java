/*
 * Locks an app on a fresh install that has no usage access and no PIN. The first started intent
 * must be the usage-access settings action, with the guide dialog shown over it. The test then
 * grants access and hands the settings result back with receiveResult, which must make the PIN
 * panel visible. A PIN entered twice, to set and to confirm it, must lead to exactly one locked
 * package.
 */
package com.norroto.antivirus.booster.cleaner.locker;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerActivity;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;
import com.norroto.antivirus.booster.cleaner.view.dialog.AuthorityGuideDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static com.norroto.antivirus.booster.cleaner.locker.Locker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsageAccessTest {
    /**
     * Locking an app without usage access opens the usage-access settings with the guide over
     * them (StatAccessGuideEvent); back with access granted, a PIN is asked for and then the
     * app is locked.
     */
    @Test
    public void lockWithoutUsageAccessAsksForItFirst() throws Exception {
        installApps();
        ChildLockerActivity locker = openLocker(startApp());
        closeGuide();
        lockRow(locker, "WhatsApp");
        Intent settings = nextStarted(locker);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        // Both conditions are needed: the latest dialog must be the guide and must still be
        // showing, not one already dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AuthorityGuideDialog && ShadowDialog.getLatestDialog().isShowing());

        grantUsageAccess();
        shadowOf(locker).receiveResult(settings, Activity.RESULT_CANCELED, null);
        View panel = locker.findViewById(R.id.layout_password_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        pressPin(panel, PIN);
        pressPin(panel, PIN);
        // equals on a singleton list requires the locked list to hold this one package and nothing
        // else.
        waitFor(() -> LockerAppDao.getLockerAppList().equals(Collections.singletonList(WHATSAPP)));
    }
}
