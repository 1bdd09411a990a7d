/*
 * Shows a transparent, animated alert dialog holding guide content from a layout; its confirm
 * button and the back key both just dismiss it, and nothing is reported back to the caller.
 */
package com.norroto.antivirus.booster.cleaner.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.R;

public class AuthorityGuideDialog extends AlertDialog implements View.OnClickListener {

	public AuthorityGuideDialog(Context context) {
		super(context, R.style.Transparent);
		// Clearing the window background lets the layout's own shape show instead of the default
		// dialog frame.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setWindowAnimations(R.style.dialog_animation);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_setting_guide_authority);
		findViewById(R.id.tv_confirm).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_confirm:
			this.dismiss();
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
