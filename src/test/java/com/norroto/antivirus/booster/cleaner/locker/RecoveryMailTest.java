/*
 * Runs password retrieval from a locked app's cover with no recovery address stored. The cover's
 * more button exposes the retrieve entry, the address dialog takes an address, and the mail is
 * then looked for as a file in the app's outbox directory. The progress dialog is checked last,
 * once its success layout is visible.
 */
package com.norroto.antivirus.booster.cleaner.locker;

import android.app.Dialog;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.view.dialog.LockerProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.norroto.antivirus.booster.cleaner.locker.Locker.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RecoveryMailTest {
    /**
     * "Retrieve password" on the cover with no address stored asks for one, stores it
     * and mails the PIN there: the message lands in the outbox and the progress dialog shows
     * success; its button closes it.
     */
    @Test
    public void retrieveMailsThePinToTheOutbox() throws Exception {
        setPinAndLock("WhatsApp");
        View cover = coverFor(WHATSAPP);
        cover.findViewById(R.id.layout_app_lock_cover_more).performClick();
        cover.findViewById(R.id.layout_retrieve).performClick();
        giveRecoveryAddress();

        final File outbox = new File(app().getFilesDir(), "outbox");
        // listFiles returns null while the directory does not exist, so the null check must come
        // first; exactly one file is expected.
        waitFor(() -> outbox.listFiles() != null && outbox.listFiles().length == 1);
        String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        // The whole mail is passed as the failure message, so a failed check prints it.
        assertTrue(mail, mail.contains("To: owner@example.com"));
        assertTrue(mail, mail.contains(PIN));

        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof LockerProgressDialog);
        waitFor(() -> progress.findViewById(R.id.layout_locker_email_send_success).getVisibility() == View.VISIBLE);
        progress.findViewById(R.id.set_security_email_Confirm).performClick();
        assertFalse(progress.isShowing());
    }
}
