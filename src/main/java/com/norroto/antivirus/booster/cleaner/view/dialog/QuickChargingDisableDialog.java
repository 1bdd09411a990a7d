/*
 * Confirms turning off the quick charging feature. Its ok button notifies the listener, stores
 * false under the quick_charging_enable preference and logs one analytics event inside its own
 * session before dismissing. The cancel button only notifies and dismisses. Both buttons clear the
 * listener after use, so a listener set once is called at most once from a button.
 */
package com.norroto.antivirus.booster.cleaner.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.util.Analytics;

public class QuickChargingDisableDialog extends Dialog implements DialogInterface.OnCancelListener , View.OnClickListener{


    Context context;
    public QuickChargingDisableDialog(Context context ){

        super(context, R.style.ProcessCleanDialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.dialog_animation);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_quick_charging_disable_menu);

        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.ok_button).setOnClickListener(this);

        setOnCancelListener(this);
    }

    @Override
    public void onClick(View v) {
        // There is no default branch; clicks on any other view are ignored.
        switch (v.getId()){
            case R.id.cancel_button:
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
                listener = null;

                break;
            case R.id.ok_button:
                if (listener != null) {
                    listener.onOK();
                }

                // The preference is written only after the listener's onOK returns, so a listener
                // that reads it there still sees the old value.
                Prefs.setBoolean("quick_charging_enable", false);
                Analytics.onStartSession(ApplicationEx.getInstance());
                Analytics.logEvent("SmartLock关闭-充电界面");
                Analytics.onEndSession(ApplicationEx.getInstance());

                dismiss();
                listener = null;


                break;
        }
    }


    private DisableListener listener;

    public void setListener(DisableListener listener) {
        this.listener = listener;
    }
    public interface DisableListener {

        void onCancel();

        void onOK();

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, such as with the back key, lands here and notifies onCancel without clearing
        // the listener; the framework dismisses the dialog as part of cancelling.
        if ( listener!= null)
            listener.onCancel();
    }
}
