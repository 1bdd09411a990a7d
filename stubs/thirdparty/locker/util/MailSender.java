// Stand-in for the app-locker library's mail relay, which no registry serves (the code names no
// server or account): instead of sending, it writes the recovery message as an RFC 822 file
// (<filesDir>/outbox/<time>.eml, the pattern picture as a base64 MIME attachment) on a background
// thread, then posts ConnectStatus SUCCCESS, or FAIL when the message could not be written.
package thirdparty.locker.util;

import android.content.Context;
import android.util.Base64;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.model.event.ConnectStatus;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MailSender {
    private static final String FROM = "App Locker <locker@localhost>";
    private static final String SUBJECT = "Your app locker password";

    /**
     * Sends the pattern picture.
     */
    public static void sendEmail(final String to, final File attachment) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    String boundary = "locker-" + System.currentTimeMillis();
                    StringBuilder sb = headers(to);
                    sb.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
                    sb.append("--").append(boundary).append("\r\n");
                    sb.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                    sb.append("You asked to retrieve your app locker pattern. It is drawn in the attached picture;\r\n");
                    sb.append("start at the marked dot and follow the line.\r\n\r\n");
                    sb.append("--").append(boundary).append("\r\n");
                    sb.append("Content-Type: image/png; name=\"").append(attachment.getName()).append("\"\r\n");
                    sb.append("Content-Transfer-Encoding: base64\r\n");
                    sb.append("Content-Disposition: attachment; filename=\"").append(attachment.getName()).append("\"\r\n\r\n");
                    sb.append(Base64.encodeToString(readAll(attachment), Base64.DEFAULT).replace("\n", "\r\n"));
                    sb.append("\r\n--").append(boundary).append("--\r\n");
                    post(write(sb.toString()));
                } catch (Exception e) {
                    post(false);
                }
            }
        });
    }

    /**
     * Sends the PIN as text.
     */
    public static void sendEmail(final String to, final String password) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder sb = headers(to);
                    sb.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
                    sb.append("You asked to retrieve your app locker password.\r\n\r\n");
                    sb.append("Your password is: ").append(password).append("\r\n");
                    post(write(sb.toString()));
                } catch (Exception e) {
                    post(false);
                }
            }
        });
    }

    private static StringBuilder headers(String to) {
        if (to == null || to.indexOf('@') < 1) {
            throw new IllegalArgumentException("no recipient: " + to);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("From: ").append(FROM).append("\r\n");
        sb.append("To: ").append(to).append("\r\n");
        sb.append("Subject: ").append(SUBJECT).append("\r\n");
        sb.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).append("\r\n");
        sb.append("MIME-Version: 1.0\r\n");
        return sb;
    }

    private static boolean write(String message) throws IOException {
        Context context = ApplicationEx.getInstance();
        File outbox = new File(context.getFilesDir(), "outbox");
        if (!outbox.isDirectory() && !outbox.mkdirs()) {
            return false;
        }
        File file = new File(outbox, System.currentTimeMillis() + ".eml");
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(message.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return true;
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void post(boolean success) {
        EventBus.getDefault().post(new ConnectStatus(success
                ? ConnectStatus.ConnectResult.SUCCCESS : ConnectStatus.ConnectResult.FAIL));
    }
}
