package com.norroto.antivirus.booster.cleaner.locker;

import android.app.Dialog;
import android.widget.LinearLayout;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerActivity;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

import static com.norroto.antivirus.booster.cleaner.locker.Locker.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * With a PIN stored and no app locked yet, the card's import guide locks the two suggested
     * apps, and logging in afterwards must not toggle them back to unlocked.
     */
    @Test
    public void importedAppsStayLockedAfterLogIn() throws Exception {
        setPinAndLock();
        ChildLockerActivity locker = openLocker(startApp());
        Dialog guide = ShadowDialog.getLatestDialog();
        assertEquals(2, ((LinearLayout) guide.findViewById(R.id.layout_featrue_fill_locker_apps)).getChildCount());
        guide.findViewById(R.id.btn_locker_guide_confirm).performClick();
        idle(1000);
        pressPin(locker.findViewById(R.id.layout_password_panel), PIN);
        idle(1000);
        assertEquals(new HashSet<>(Arrays.asList(WHATSAPP, INSTAGRAM)), new HashSet<>(LockerAppDao.getLockerAppList()));
    }
}
