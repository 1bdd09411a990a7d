/*
 * Asks the user to grade the app and turns each way of leaving into a single callback. The confirm
 * button gives onOk, while the back button, the back key or a touch outside gives onCancel. Every
 * path calls the response before hideDialog, because hideDialog clears the listener and a later
 * call would do nothing.
 */
package com.norroto.antivirus.booster.cleaner.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;

public class GuideGradeDialog extends CallbackDialog implements
		DialogInterface.OnCancelListener, View.OnClickListener {

	public GuideGradeDialog(Context context, ConfirmListener listener) {
		super(context, listener);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setWindowAnimations(R.style.lokerGuideDialogWindowAnim);
		setCanceledOnTouchOutside(true);
		setCancelable(true);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_grade);

		Button back = (Button) findViewById(R.id.btn_gp_guide_grade_back);
		Button confirm = (Button) findViewById(R.id.btn_gp_guide_grade_confirm);

		back.setOnClickListener(this);
		confirm.setOnClickListener(this);

		setOnCancelListener(this);

		FontUtils.setFontTypes(getWindow().getDecorView(),
				new int[] { R.id.tv_gp_guide_grade_title,
						R.id.tv_gp_guide_grade_content, });

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_gp_guide_grade_back:
			responseCancel();
			hideDialog();
			break;
		case R.id.btn_gp_guide_grade_confirm:
			responseOk();
			hideDialog();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling by key or outside touch arrives here, not in onClick, so this path needs its
		// own responseCancel; dismiss from the buttons does not fire this listener.
		responseCancel();
		hideDialog();
	}

}
