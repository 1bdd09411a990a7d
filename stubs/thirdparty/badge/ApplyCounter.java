// Stand-in for the launcher-badge library, which no registry serves in a form that works here
// (plain stand-in): it records the badge count per process and answers true, as a launcher that
// supports badges would.
package thirdparty.badge;

import android.content.Context;

public class ApplyCounter {
    private static volatile int count;

    public static boolean applyCount(Context context, int badgeCount) {
        count = Math.max(0, badgeCount);
        return true;
    }

    public static int getCount() {
        return count;
    }
}
