/*
 * Handles the security-scan toolbar tap by choosing a screen from stored problems. If
 * SecurityProblemDao returns any unhandled problems, SecurityScanResultActivity opens with them
 * attached; otherwise SecurityScanActivity opens. Both intents carry the same toolbar label, the
 * back-to-main flag and NEW_TASK, and SystemUtils.dismissSystemBar runs on either path.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.activity.SecurityScanActivity;
import com.norroto.antivirus.booster.cleaner.activity.SecurityScanResultActivity;
import com.norroto.antivirus.booster.cleaner.model.dao.SecurityProblemDao;
import com.norroto.antivirus.booster.cleaner.util.SystemUtils;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        List problemList = SecurityProblemDao.getUnHandleProblem();
        if (problemList.size() > 0) {
            Intent i = IntentUtil
                    .createActivityStartIntent(context, SecurityScanResultActivity.class);
            // Copying into an ArrayList selects the Serializable putExtra overload, so the problem
            // elements must be serializable for the extra to be written.
            i.putExtra("unHandle_problem", new ArrayList(problemList));

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("parent_type", "安全扫描-工具栏");

            i.putExtra("back_to_main", true);
            context.startActivity(i);
        } else {
            Intent i = IntentUtil.createActivityStartIntent(context, SecurityScanActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("parent_type", "安全扫描-工具栏");

            i.putExtra("back_to_main", true);
            context.startActivity(i);
        }

        SystemUtils.dismissSystemBar();
    }
}
