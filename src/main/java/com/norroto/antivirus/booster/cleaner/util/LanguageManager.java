package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.norroto.antivirus.booster.cleaner.manager.Prefs;

import java.util.Locale;

/**
 * The app's language: the "lion_language" setting (the one LocaleBaseActivity applies), where
 * "DEFAULT" means the system language.
 */
public class LanguageManager {

    private static final String KEY_LANGUAGE = "lion_language";
    private static final String DEFAULT_LANGUAGE = "DEFAULT";

    private static volatile LanguageManager instance;

    /** The system language at start, before the app changes the configuration. */
    private static final String systemLanguage = Locale.getDefault().getLanguage();

    private volatile String language;

    private LanguageManager() {
        refreshLanguage();
    }

    public static LanguageManager get() {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                if (instance == null) {
                    instance = new LanguageManager();
                }
            }
        }
        return instance;
    }

    /**
     * The language code in use, e.g. "en" or "tr"; the system's when the setting is "DEFAULT".
     * Never null.
     */
    public String getLanguage() {
        return language;
    }

    public void saveLanguage(String language) {
        Prefs.setString(KEY_LANGUAGE, language);
    }

    /**
     * Rereads the setting, e.g. after saveLanguage.
     */
    public void refreshLanguage() {
        language = resolve(Prefs.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE));
    }

    private static String resolve(String stored) {
        if (StringUtil.isEmpty(stored) || DEFAULT_LANGUAGE.equals(stored)) {
            return systemLanguage;
        }
        return stored;
    }

    /**
     * Applies the stored language to the context's resources when they use another one, so
     * strings read afterwards (e.g. for notifications built outside an activity) are in the app's
     * language.
     */
    public static void updateLocaleIfNeed(Context context) {
        String wanted = resolve(Prefs.getString(KEY_LANGUAGE, DEFAULT_LANGUAGE));
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.locale == null || !wanted.equals(configuration.locale.getLanguage())) {
            configuration.locale = new Locale(wanted);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
