/*
 * Read-only pair of a language display name and its short code. The constructor takes the name
 * first, then the code.
 */
package com.norroto.antivirus.booster.cleaner.model.pojo;

public class LanguageInfo {

    private String shortName, languageName;

    public LanguageInfo(final String languageName, final String shortName) {
        this.languageName = languageName;
        this.shortName = shortName;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getShortName() {
        return shortName;
    }

}
