/*
 * Settings menu for the app locker, offering three actions from one screen. It can open the
 * illegal-access list, switch in place to an email form, or pop up a dialog of password types. The
 * email form must pass a format check and a match check before the address is saved to
 * LockerPrefs. A password type chosen in the dialog is handed back through the static
 * LockManager.inputType, after which the activity sets RESULT_FIRST_USER and finishes. pwdTypes is
 * filled once in onCreate and then read by position, by both the dialog adapter and its click
 * listener.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.lock.LockManager;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;
import com.norroto.antivirus.booster.cleaner.util.ToastUtil;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import thirdparty.locker.util.LockerPrefs;

public class ChildLockerMenuActivity extends LocaleBaseActivity implements View.OnClickListener {

    /**
     * Its order is the row order in the dialog, so the click position i indexes straight into this
     * list; adding or reordering items changes which type each row sets.
     */
    private List<PwdTypeItem> pwdTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_locker_menu);
        findViewById(TextView.class, R.id.tv_title).setText(R.string.app_locker_setting);

        FontUtils.setFontTypes(getWindow().getDecorView(), new int[]{R.id.tv_change_pwd});

        // rootView is bound here but has no case in onClick, so taps on it reach default and do
        // nothing.
        bindClicks(new int[]{R.id.rootView, R.id.layout_change_password, R.id.layout_illegal_access_entry,
        R.id.layout_change_email, R.id.set_security_email_Confirm}, this);

        // Labels are resolved once, at creation, through ResourceUtil.
        PwdTypeItem item1 = new PwdTypeItem(ResourceUtil.getString(R.string.lock_dialog_item_number_pw_4),
                LockManager.PasswordType.DIGITS4);
        PwdTypeItem item2 = new PwdTypeItem(ResourceUtil.getString(R.string.lock_dialog_item_pattern_pw),
                LockManager.PasswordType.PATTERN);

        pwdTypes.add(item1);
        pwdTypes.add(item2);
}

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Passes an empty package_name extra, then finishes, so pressing back from the list does not
     * return to this menu.
     */
    public void onViewIllegalAccessList(View view) {
        Intent intent = new Intent(this, IllegalAccessActivity.class);
        intent.putExtra("package_name", "");
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_illegal_access_entry:
                this.onViewIllegalAccessList(v);
                break;
            case R.id.layout_change_password:
                showPwdTypeMenu();
                break;
            case R.id.layout_change_email:
                showEmailSetup();
                break;
            case R.id.set_security_email_Confirm:
                Log.d("pwd", "email confirmed.");
                saveEmail();
                break;
            default:
                break;
        }
    }

    private void saveEmail() {
        EditText emailField = (EditText) this.findViewById(R.id.email_set_1st);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText confirmField = (EditText) this.findViewById(R.id.email_set_2nd);
        confirmField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String email = emailField.getText().toString();
        String emailConfirm = confirmField.getText().toString();
        if (!StringUtil.isEmail(email)) {
            ToastUtil.showToast(ResourceUtil.getString(R.string.lock_email_dialog_tips2), Toast.LENGTH_SHORT);
            return;
        }
        if (!email.equals(emailConfirm)) {
            ToastUtil.showToast(ResourceUtil.getString(R.string.lock_email_dialog_tips3), Toast.LENGTH_SHORT);
            return;
        }

        // The confirm field's text is what gets logged and stored; by this point it equals email.
        Log.d("pwd", confirmField.getText().toString());
        LockerPrefs lockerPrefs = new LockerPrefs(ApplicationEx.getInstance());
        lockerPrefs.putString(R.string.pref_key_lock_emailaddr, confirmField.getText().toString());
        lockerPrefs.apply();
        ToastUtil.showToast(ResourceUtil.getString(R.string.email_set_successfully), Toast.LENGTH_SHORT);
        finish();
    }

    /**
     * Swaps the title, hides the menu items and shows the email form within this same activity.
     * This method has no way back to the menu; the form closes only when saveEmail succeeds and
     * finishes the activity.
     */
    private void showEmailSetup(){
        findViewById(TextView.class, R.id.tv_title).setText(ResourceUtil.getString(R.string.change_email));
        findViewById(R.id.locker_menu_items).setVisibility(View.GONE);
        findViewById(R.id.email_set).setVisibility(View.VISIBLE);
    }

    private void showPwdTypeMenu() {
        Log.d("pwd", "showPwdtypechooseMenu() executed.");
        // When the activity is already finishing, no dialog is created, so nothing is attached to
        // a window that is going away.
        if (!isFinishing()) {
            final Dialog dialog = new Dialog(this, R.style.dialog);
            View dialogView = View.inflate(this, R.layout.dialog_pwd_type_set, null);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(dialogView);

            ListView listview = (ListView) dialogView.findViewById(R.id.list_of_pwdtype);
            listview.setAdapter(new PwdTypeAdapter());
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    dialog.dismiss();
                    // The choice goes back only through the static LockManager.inputType, which
                    // the password change reads; RESULT_FIRST_USER carries no data.
                    LockManager.inputType = pwdTypes.get(i).getType();
                    setResult(RESULT_FIRST_USER);
                    finish();
                }
            });

            dialog.show();
        }
    }

    /**
     * Adapter backed directly by pwdTypes: each position maps to that item, and the item id is
     * simply the position.
     */
    private class PwdTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pwdTypes.size();
        }

        @Override
        public Object getItem(int i) {
            return pwdTypes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Each call inflates a fresh row; with only two items no view is reused.
            View child = View.inflate(ChildLockerMenuActivity.this, R.layout.layout_lock_pwdtype_choose_item, null);
            TextView tv = (TextView) child.findViewById(R.id.tv_pwdtype);
            ImageView checkedImageView = (ImageView) child.findViewById(R.id.iv_pwdtype_checked);

            tv.setText(pwdTypes.get(position).getLabel());
            // The check mark appears on the row whose type equals LockManager.currentType, which
            // shows the active type. The choice itself is written to LockManager.inputType.
            if (LockManager.currentType == pwdTypes.get(position).getType()) {
                checkedImageView.setVisibility(View.VISIBLE);
            } else {
                checkedImageView.setVisibility(View.GONE);
            }

            return child;
        }
    }

    /**
     * Pairs a display label with the LockManager.PasswordType that choosing its row sets.
     */
    private class PwdTypeItem {
        private String label;
        private LockManager.PasswordType type;

        public PwdTypeItem(String label, LockManager.PasswordType type) {
            this.label = label;
            this.type = type;
        }

        public String getLabel() {
            return label;
        }

        public LockManager.PasswordType getType() {
            return type;
        }
    }
}
