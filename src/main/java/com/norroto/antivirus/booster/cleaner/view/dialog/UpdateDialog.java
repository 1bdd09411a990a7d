/*
 * Offers an available update, filling its header and body from the Updater's update info, and lets
 * the user either dismiss or start the update. The check button calls updater.update() and then
 * dismisses; cancel only dismisses.
 */
package com.norroto.antivirus.booster.cleaner.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.updater.lib.core.Updater;

public class UpdateDialog extends Dialog implements View.OnClickListener{

    private Updater updater;
    private Context context;

    /**
     * The context must be an Activity, since onCreate casts it to reach the application, and the
     * updater must return non-null update info, which onCreate reads without checks.
     */
    public UpdateDialog(Context context ,Updater updater ){
        super(context, R.style.ProcessCleanDialog);
        this.context = context;
        this.updater = updater ;
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);

        TextView update_cancel = (TextView)findViewById(R.id.update_cancel);
        TextView update_check = (TextView)findViewById(R.id.update_check);

        update_cancel.setOnClickListener(this);
        update_check.setOnClickListener(this);
        ApplicationEx applicationEx = (ApplicationEx)((Activity)context).getApplication();

        // A null description or title leaves the layout's own text in place rather than setting
        // null.
        if ( updater.getUpdateInfo().getDescription() != null){
            ((TextView)findViewById(R.id.update_content)).setText(updater.getUpdateInfo().getDescription());
        }

        if ( updater.getUpdateInfo().getTitle() != null){
            ((TextView)findViewById(R.id.update_header)).setText(updater.getUpdateInfo().getTitle());
        }
        FontUtils.setFontTypes(getWindow().getDecorView(), new int[]{R.id.update_title, R.id.update_header, R.id.update_cancel, R.id.update_check, R.id.update_content});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.update_cancel:
                dismiss();
                break;
            case R.id.update_check:
                // update() runs before dismiss, so if it throws, the dialog stays open.
                updater.update();
                dismiss();
                break;
        }
    }
}
