/*
 * Builds intents for starting activities and records where each start came from in the parent_type
 * extra.
 */
package com.norroto.antivirus.booster.cleaner.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.activity.AppDetailActivity;

public class IntentUtil {

    public static Intent createActivityStartIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("parent_type", "");
        // A context that is not an Activity has no task to start into, so the intent gets
        // FLAG_ACTIVITY_NEW_TASK, which Android requires for such starts.
        if (!Activity.class.isAssignableFrom(context.getClass())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Same as createActivityStartIntent, but the empty parent_type is replaced with the given
     * source.
     */
    public static Intent createActivityStartIntentWithFrom(Context context, Class<?> cls, String from) {
        Intent intent = createActivityStartIntent(context, cls);
        intent.putExtra("parent_type", from);
        return intent;
    }

    public static void showAppDetailPage(Activity activity, int type, String appPckName, boolean isSystemApp,
                                         String from) {
        // Builds its own intent instead of using the helpers, so no NEW_TASK flag is added; the
        // caller's activity supplies the task.
        Intent intent = new Intent(activity, AppDetailActivity.class);
        intent.putExtra("package_name", appPckName);
        intent.putExtra("detail_type", type);
        intent.putExtra("is_system", isSystemApp);
        intent.putExtra("parent_type", from);
        activity.startActivity(intent);
    }
}
