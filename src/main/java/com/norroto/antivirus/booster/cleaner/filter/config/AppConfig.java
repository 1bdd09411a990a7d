package com.norroto.antivirus.booster.cleaner.filter.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Package (and process) lists that the cleaning, boosting and scanning features leave alone.
 */
public class AppConfig {

    private static final String SELF = "com.norroto.antivirus.booster.cleaner";

    /** Core system processes and packages: stopping them would break the phone. */
    private static final List<String> SYSTEM = Arrays.asList(
            "android",
            "system",
            "system_server",
            "com.android.systemui",
            "com.android.phone",
            "com.android.server.telecom",
            "com.android.providers.telephony",
            "com.android.providers.contacts",
            "com.android.providers.media",
            "com.android.providers.settings",
            "com.android.providers.downloads",
            "com.android.settings",
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.inputmethod.latin",
            "com.google.android.inputmethod.latin",
            "com.android.nfc",
            "com.android.bluetooth",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.android.vending");

    /** Home screens: stopping one blanks the screen until it restarts. */
    private static final List<String> LAUNCHERS = Arrays.asList(
            "com.android.launcher",
            "com.android.launcher2",
            "com.android.launcher3",
            "com.google.android.launcher",
            "com.google.android.apps.nexuslauncher",
            "com.sec.android.app.launcher",
            "com.miui.home",
            "com.huawei.android.launcher",
            "com.oppo.launcher",
            "com.bbk.launcher2");

    /** This app and its :base and :daemon processes. */
    private static final List<String> OWN = Arrays.asList(SELF, SELF + ":base", SELF + ":daemon");

    @SafeVarargs
    private static List<String> join(List<String>... lists) {
        List<String> result = new ArrayList<String>();
        for (List<String> list : lists) {
            result.addAll(list);
        }
        return result;
    }

    /** Not cleaned by the junk scan and not stopped by the protect SDK. */
    public static final List<String> WHITE_LIST = join(OWN, SYSTEM, LAUNCHERS);
    /** Kept running by the protect SDK. */
    public static final List<String> PROTECT_LIST = join(OWN);
    /** Left out of the CPU list and the security shortcut's app scan. */
    public static final List<String> whiteList = join(OWN, SYSTEM, LAUNCHERS);
    /** Never stopped by the memory boost. */
    public static final List<String> memoryWhiteList = join(OWN, SYSTEM, LAUNCHERS);
    /** Left out of the installed-app scans and the main page's CPU usage list. */
    public static final List<String> excludedPackages = join(OWN, SYSTEM, LAUNCHERS);
}
