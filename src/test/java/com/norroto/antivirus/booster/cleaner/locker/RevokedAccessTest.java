/*
 * Stores a PIN, revokes usage access by setting the GET_USAGE_STATS app-op to MODE_IGNORED for
 * this app's uid and package, and then locks a system app. The settings intent and the guide
 * dialog follow as on a first run. After access is granted and the result is handed back, the app
 * must stay unlocked until a recovery address is given.
 */
package com.norroto.antivirus.booster.cleaner.locker;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.activity.ChildLockerActivity;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;
import com.norroto.antivirus.booster.cleaner.view.dialog.AuthorityGuideDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.norroto.antivirus.booster.cleaner.locker.Locker.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RevokedAccessTest {
    /**
     * With a PIN stored but usage access revoked, a system app is locked after access is granted
     * again only once a recovery address is given.
     */
    @Test
    public void systemAppAsksForRecoveryAddressAfterAccessGranted() throws Exception {
        install("com.android.settings", "Settings", true);
        ChildLockerActivity locker = setPinAndLock();
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Application.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app().getApplicationInfo().uid,
                app().getPackageName(), AppOpsManager.MODE_IGNORED);
        lockRow(locker, "Settings");
        Intent settings = nextStarted(locker);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AuthorityGuideDialog);
        grantUsageAccess();
        shadowOf(locker).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // This is checked right after the result and before the address, so granting access alone
        // must not lock the app.
        assertFalse(LockerAppDao.getLockerAppList().contains("com.android.settings"));
        giveRecoveryAddress();
        // The lock is polled, since it is only expected after the address dialog returns.
        waitFor(() -> LockerAppDao.getLockerAppList().contains("com.android.settings"));
    }
}
