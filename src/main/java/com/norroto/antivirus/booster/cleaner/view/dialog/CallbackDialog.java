/*
 * Base dialog holding an optional confirm listener; subclasses call responseOk or responseCancel,
 * then hideDialog, which dismisses and drops the listener so any later response does nothing.
 */
package com.norroto.antivirus.booster.cleaner.view.dialog;

import android.app.Dialog;
import android.content.Context;

public class CallbackDialog extends Dialog {

	public CallbackDialog(Context context, ConfirmListener listener) {
		super(context);
		this.listener = listener;
	}

	public interface ConfirmListener {
		void onOk();

		void onCancel();
	}

	protected ConfirmListener listener;

	protected final void responseCancel() {
		if (listener != null) {
			listener.onCancel();
		}
	}

	protected final void responseOk() {
		if (listener != null) {
			listener.onOk();
		}
	}
	
	protected final void hideDialog() {
		dismiss();
		listener = null;
	}
	
	
}
