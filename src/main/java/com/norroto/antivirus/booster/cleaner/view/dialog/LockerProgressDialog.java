/*
 * Shows the progress of sending a recovery email in one of three panels (sending, failed or sent),
 * with a confirm button that dismisses. onCreate and every show() reset to the sending panel, so
 * callers switch panels with showStatus only after showing. showStatus hides all three panels
 * before revealing at most one, so no more than one is ever visible.
 */
package com.norroto.antivirus.booster.cleaner.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;

public class LockerProgressDialog extends AlertDialog implements
		View.OnClickListener {

	/**
	 * Values for showStatus; any other value hides all three panels.
	 */
	public static int MODE_PROGRESS = 1;
	public static int MODE_FAILED = 2;
	public static int MODE_SUCCESS = 3;

	public LockerProgressDialog(Context context) {
		super(context, R.style.ShortcutDialog);
		getWindow().setWindowAnimations(R.style.dialog_animation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_locker_progress);
		findViewById(R.id.set_security_email_Confirm).setOnClickListener(this);
		FontUtils.setFontTypes(getWindow().getDecorView(), new int[] {
				R.id.tv_locker_success_title, R.id.tv_locker_error_title,
				R.id.tv_locker_progress_title, R.id.tv_locker_error_des, });
		// Starting on the sending panel means a freshly created dialog never opens with no panel
		// visible.
		showStatus(MODE_PROGRESS);
	}

	@Override
	public void show() {
		super.show();
		findViewById(R.id.layout_locker_email_send_fail).setVisibility(
				View.GONE);
		findViewById(R.id.layout_locker_email_send_progress).setVisibility(
				View.GONE);
		findViewById(R.id.layout_locker_email_send_success).setVisibility(
				View.GONE);
		// Callers wanting the failed or success panel must call showStatus after show(), or this
		// reset overrides them.
		showStatus(MODE_PROGRESS);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_security_email_Confirm:
			dismiss();
			break;
		default:
			break;
		}

	}

	/**
	 * The email text view lives in the inflated layout, which exists only after onCreate runs on
	 * the first show(), so call this after showing.
	 */
	public void setDialogEmail(String info) {
		((TextView) findViewById(R.id.tv_locker_dialog_email)).setText(info);
	}

	/**
	 * 显示状态
	 * 
	 * @param mode
	 *            1 正在发送，2 错误页面，3 成功
	 */
	public void showStatus(int mode) {
		findViewById(R.id.layout_locker_email_send_fail).setVisibility(
				View.GONE);
		findViewById(R.id.layout_locker_email_send_progress).setVisibility(
				View.GONE);
		findViewById(R.id.layout_locker_email_send_success).setVisibility(
				View.GONE);
		// For example, showStatus(2) leaves just the failed panel visible, while showStatus(0) or
		// showStatus(4) leaves none visible.
		if (mode == MODE_FAILED) {
			findViewById(R.id.layout_locker_email_send_fail).setVisibility(
					View.VISIBLE);
		} else if (mode == MODE_PROGRESS) {
			findViewById(R.id.layout_locker_email_send_progress)
					.setVisibility(View.VISIBLE);
		} else if (mode == MODE_SUCCESS) {
			findViewById(R.id.layout_locker_email_send_success).setVisibility(
					View.VISIBLE);
		}

	}
	
	/**
	 * The back key dismisses from any panel, including the sending one.
	 */
	@Override
	public void onBackPressed() {
		this.dismiss();
	}

}
