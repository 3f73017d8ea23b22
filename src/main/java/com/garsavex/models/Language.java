/*
 * Lists the supported content languages, each with a key used as its string form and a Locale
 * chosen by getLocale.
 */
package com.garsavex.models;

import java.util.Locale;

public enum Language {

	en("en"),
	de("de"),
    fr("fr"),
    it("it"),
    es("es"),
    ru("ru");

    /**
     * The JDK has no predefined Locale constants for Spanish or Russian, so these two are built
     * once here.
     */
    private static final Locale LOCALE_SPANISH = new Locale("es", "ES");
    private static final Locale LOCALE_RUSSIAN = new Locale("ru", "RU");

	private String key;

	private Language(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return key;
	}

    public Locale getLocale() {
        switch (this) {
            case en: return Locale.US;
            case de: return Locale.GERMANY;
            case it: return Locale.ITALY;
            case fr: return Locale.FRANCE;
            case es: return LOCALE_SPANISH;
            case ru: return LOCALE_RUSSIAN;

            // Unreachable for the six current constants; a new constant without its own case
            // throws here.
            default: throw new IllegalArgumentException("No locale for this language!");
        }
    }

    /**
     * Matches name() exactly and case-sensitively, so "de" gives de while "DE" or null gives null;
     * unlike valueOf it never throws for an unknown name.
     */
    public static Language nullableValueOf(String name) {
        for (Language language : Language.values()) {
            if (language.name().equals(name)) {
                return language;
            }
        }
        return null;
    }

}
