/*
 * Collects a recovery email typed twice, checks its format and that both entries match, then saves
 * it in the locker preferences. On a failed check it shows a toast and stays open. On success it
 * dismisses and posts a RecoveryMailEvent when in COVER_VIEW mode. It then hands the caller's data
 * string back through the listener and clears it.
 */
package com.norroto.antivirus.booster.cleaner.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;
import com.norroto.antivirus.booster.cleaner.util.ToastUtil;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.model.event.RecoveryMailEvent;
import de.greenrobot.event.EventBus;
import thirdparty.locker.util.LockerPrefs;

public class EmailSetDialog extends AlertDialog implements View.OnClickListener {
	private EmailSetListener listener;
	/**
	 * Opaque value passed back unchanged to onEmailSetSuc.
	 */
	private String data;
	private EmailSetMode mode = EmailSetMode.NORMAL;
	public enum EmailSetMode{
		NORMAL,
		COVER_VIEW
	}
	public EmailSetDialog(Context context) {
		super(context, R.style.ShortcutDialog);
		getWindow().setWindowAnimations(R.style.dialog_animation);
	}

	public void setListener(EmailSetListener listener) {
		this.listener = listener;
	}

	public interface EmailSetListener {
		void onEmailSetSuc(String data);
	}

	public void setData(String info) {
		this.data = info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_locker_email);
		findViewById(R.id.set_security_email_Confirm).setOnClickListener(this);
		FontUtils.setFontTypes(getWindow().getDecorView(),
				new int[] { R.id.set_security_email_Confirm });
	}

	public void setMode(EmailSetMode mode) {
		this.mode = mode;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_security_email_Confirm:
			EditText emailField = (EditText) findViewById(R.id.email_set_1st);
			EditText confirmField = (EditText) findViewById(R.id.email_set_2nd);
			String email = emailField.getText().toString();
			String emailConfirm = confirmField.getText().toString();
			// Only the first field gets the format check; the second is compared to it exactly, so
			// any difference in case or spacing gives the mismatch toast. Either failure keeps the
			// dialog open with the text as typed.
			if (!StringUtil.isEmail(email)) {
				ToastUtil.showToast(
						ResourceUtil.getString(R.string.lock_email_dialog_tips2),
						Toast.LENGTH_SHORT);
			} else if (!email.equals(emailConfirm)) {
				ToastUtil.showToast(
						ResourceUtil.getString(R.string.lock_email_dialog_tips3),
						Toast.LENGTH_SHORT);
			} else {
				LockerPrefs lockerPrefs = new LockerPrefs(
						ApplicationEx.getInstance());
				lockerPrefs.putString(R.string.pref_key_lock_emailaddr, email);
				lockerPrefs.apply();
				ToastUtil.showToast(ResourceUtil.getString(R.string.email_set_successfully),
						Toast.LENGTH_SHORT);
				dismiss();
				// The event is posted after dismiss and before the listener runs, and only in
				// COVER_VIEW mode; NORMAL, the default, posts nothing.
				if (this.mode == EmailSetMode.COVER_VIEW){
					EventBus.getDefault().post(new RecoveryMailEvent(null));
				}
				if (listener != null) {
					listener.onEmailSetSuc(data);
					// Clearing the listener releases the caller's reference once it has been
					// notified.
					listener = null;
				}

			}

			break;
		default:
			break;
		}

	}
	
	@Override
	public void onBackPressed() {
		this.dismiss();
	}

}
