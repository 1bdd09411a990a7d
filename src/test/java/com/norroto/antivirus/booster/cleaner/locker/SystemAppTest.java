package com.norroto.antivirus.booster.cleaner.locker;

import android.app.Dialog;
import android.widget.EditText;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerActivity;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;
import com.norroto.antivirus.booster.cleaner.view.dialog.EmailSetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.norroto.antivirus.booster.cleaner.locker.Locker.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SystemAppTest {
    /** A system app is locked only once a recovery address is given in the dialog it asks with (A1). */
    @Test
    public void systemAppAsksForRecoveryAddressFirst() throws Exception {
        install("com.android.settings", "Settings", true);
        ChildLockerActivity locker = setPinAndLock();
        lockRow(locker, "Settings");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof EmailSetDialog && ask.isShowing());
        ((EditText) ask.findViewById(R.id.email_set_1st)).setText("owner@example.com");
        ((EditText) ask.findViewById(R.id.email_set_2nd)).setText("owner@example.com");
        ask.findViewById(R.id.set_security_email_Confirm).performClick();
        waitFor(() -> LockerAppDao.getLockerAppList().contains("com.android.settings"));
    }
}
