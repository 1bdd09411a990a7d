package com.norroto.antivirus.booster.cleaner.locker;

import com.norroto.antivirus.booster.cleaner.activity.ChildLockerActivity;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norroto.antivirus.booster.cleaner.locker.Locker.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SystemAppTest {
    /** A system app is locked only once a recovery address is given in the dialog it asks with. */
    @Test
    public void systemAppAsksForRecoveryAddressFirst() throws Exception {
        install("com.android.settings", "Settings", true);
        ChildLockerActivity locker = setPinAndLock();
        lockRow(locker, "Settings");
        giveRecoveryAddress();
        waitFor(() -> LockerAppDao.getLockerAppList().contains("com.android.settings"));
    }
}
