package com.norroto.antivirus.booster.cleaner.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sizes shared by the three main-page cards, taken from the screen once, and the apps worth
 * locking that the app locker suggests.
 */
public class LayoutSizes {

    /**
     * Height of the transparent stub at the top of a card's scroll content: the part of the page
     * header (wave, storage circle, shield) that shows above the card before it is scrolled up.
     */
    public static int stubHeight = (int) (ScreenUtils.getScreenHeight() * 0.45f);
    /**
     * Minimum height of the card below the stub: the screen less the title bar and the tab
     * strip, so a scrolled-up card fills the page.
     */
    public static int cardMinHeight = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(104);

    /**
     * Messaging, social, mail, photo and store apps: the locker lists them as recommended.
     */
    public static final Set<String> suggestedLockPackages = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "com.whatsapp",
            "com.facebook.katana",
            "com.facebook.orca",
            "com.facebook.lite",
            "com.instagram.android",
            "com.snapchat.android",
            "com.twitter.android",
            "org.telegram.messenger",
            "com.viber.voip",
            "jp.naver.line.android",
            "com.kakao.talk",
            "com.skype.raider",
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.imo.android.imoim",
            "com.google.android.gm",
            "com.google.android.apps.messaging",
            "com.google.android.apps.photos",
            "com.google.android.youtube",
            "com.google.android.talk",
            "com.android.vending",
            "com.android.mms",
            "com.android.email",
            "com.android.gallery3d",
            "com.android.contacts",
            "com.samsung.android.messaging",
            "com.sec.android.gallery3d",
            "com.miui.gallery",
            "com.paypal.android.p2pmobile")));
}
