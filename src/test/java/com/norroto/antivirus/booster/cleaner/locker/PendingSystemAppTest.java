/*
 * Locks a system app on a fresh install that has neither usage access nor a PIN, and follows each
 * step the lock waits on. First come the usage-access intent and its guide dialog, then the
 * settings result handed back with receiveResult. A PIN is entered twice on the panel, and the
 * recovery address comes last.
 */
package com.norroto.antivirus.booster.cleaner.locker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.R;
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
public class PendingSystemAppTest {
    /**
     * A system app tapped before usage access and a PIN exist waits for both, then asks for the
     * recovery address and is locked once it is given.
     */
    @Test
    public void pendingSystemAppAsksForRecoveryAddress() throws Exception {
        install("com.android.settings", "Settings", true);
        installApps();
        ChildLockerActivity locker = openLocker(startApp());
        closeGuide();
        lockRow(locker, "Settings");
        Intent settings = nextStarted(locker);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AuthorityGuideDialog);
        grantUsageAccess();
        // The result code is RESULT_CANCELED; the test expects the flow to go on because access
        // was granted just before.
        shadowOf(locker).receiveResult(settings, Activity.RESULT_CANCELED, null);
        View panel = locker.findViewById(R.id.layout_password_panel);
        pressPin(panel, PIN);
        pressPin(panel, PIN);
        giveRecoveryAddress();
        // Locking is polled, as it is only expected once the address has been given.
        waitFor(() -> LockerAppDao.getLockerAppList().contains("com.android.settings"));
    }
}
