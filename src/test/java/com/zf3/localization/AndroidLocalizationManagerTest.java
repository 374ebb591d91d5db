/*
 * Checks that the system language is the default Locale's language, a dash, and its country.
 * Locale("pt", "br") stores the country as "BR", so the result is "pt-BR".
 */
package com.zf3.localization;

import com.zf3.HostTest;

import java.util.Locale;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AndroidLocalizationManagerTest extends HostTest {
    @Test
    public void systemLanguageIsLanguageDashCountry() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "br"));
        try {
            assertEquals("pt-BR", new AndroidLocalizationManager().getSystemLanguage());
        } finally {
            // The default Locale is JVM-wide, so it is restored even when the assertion fails.
            Locale.setDefault(before);
        }
    }
}
