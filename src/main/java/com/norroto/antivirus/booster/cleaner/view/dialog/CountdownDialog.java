/*
 * Shows a title, a message and an optional ticking number in a dialog that swallows key presses
 * and cannot be cancelled. The setters only store values that onCreate applies once, so they must
 * be called before the first show(). A positive countdown starts a once-a-second scheduled task
 * that decrements the counter and updates the button on the UI thread. When the counter drops
 * below zero, the task removes itself and dismisses the dialog.
 */
package com.norroto.antivirus.booster.cleaner.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;

public class CountdownDialog extends Dialog implements View.OnKeyListener {

	private String title;
	private String content;
	private int countdownTime;
	private boolean cancelable = false;
	private Runnable countdownTask;
	
	public CountdownDialog(Context context) {
		super(context, R.style.ProcessCleanDialog);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public void setCountdownTime(int countdownTime){
		this.countdownTime = countdownTime;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_forbid_action_and_countdown_dialog);
		
		((TextView) ViewFinder.get(getWindow().getDecorView(), R.id.tv_title)).setText(title);
		((TextView) ViewFinder.get(getWindow().getDecorView(), R.id.tv_content)).setText(content);
		// A time of zero or less hides the number and schedules no timer, so the dialog stays open
		// until dismiss() is called.
		if(countdownTime > 0){
			((Button) ViewFinder.get(getWindow().getDecorView(), R.id.btn_countdown)).setText(countdownTime + "");
		} else {
			((Button) ViewFinder.get(getWindow().getDecorView(), R.id.btn_countdown)).setVisibility(View.GONE);
		}
		
		setCancelable(cancelable);
		getWindow().getDecorView().setOnKeyListener(this);
		
		if(countdownTime > 0){
			countdownTask = new Runnable() {
				
				@Override
				public void run() {
					countdownTime--;
					TaskScheduler.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Closing below zero, not at zero, means a start of 3 shows 3, 2, 1, 0
							// and dismisses on the fourth tick, about four seconds after showing.
							if(countdownTime < 0)
							{
								TaskScheduler.removeScheduledTask(countdownTask);
								dismiss();
							} else {
								((Button) ViewFinder.get(getWindow().getDecorView(), R.id.btn_countdown)).setText(countdownTime + "");
							}
						}
					});
				}
			};
			
			TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(1000L, 1000L, countdownTask);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(!cancelable)
			return true;
		
		return false;
	}
	

}
