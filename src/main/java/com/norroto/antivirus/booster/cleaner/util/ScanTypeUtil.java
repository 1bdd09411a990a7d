package com.norroto.antivirus.booster.cleaner.util;

public class ScanTypeUtil {

    /**
     * True when the scan type has the flag's bits set, e.g. type 36 matches 4 and 32.
     */
    public static boolean typeMatch(int type, int flag) {
        return (type & flag) == flag;
    }
}
