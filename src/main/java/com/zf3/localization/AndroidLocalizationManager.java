/*
 * Builds a language-country tag such as "en-US" from the default locale.
 */
package com.zf3.localization;

import java.util.Locale;

public class AndroidLocalizationManager {
	
	private String language;
	
	public AndroidLocalizationManager() {
		// The language is taken once here, while the country is read on every call; a locale
		// without a country gives a tag like "en-".
		language = Locale.getDefault().getLanguage();
	}
	
	public String getSystemLanguage() {
		String country = Locale.getDefault().getCountry().toUpperCase();
		return String.format("%s-%s", language, country);
	}
	
}
