/*
 * Checks Talk.getISO2LanguageCode, which reads the default locale, by setting that locale for each
 * case and restoring the original after each test.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

public class TalkTest {

    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    private static String languageOf(Locale locale) {
        // The default locale is global JVM state, which is why restoreLocale puts it back after
        // each test.
        Locale.setDefault(locale);
        return Talk.getISO2LanguageCode();
    }

    /** T1: the default locale's language, Chinese split by script, "in" as "id". */
    @Test
    public void iso2LanguageCode() {
        assertEquals("en", languageOf(Locale.US));
        assertEquals("ko", languageOf(Locale.KOREA));
        assertEquals("zh-Hant", languageOf(Locale.TRADITIONAL_CHINESE));
        assertEquals("zh-Hans", languageOf(Locale.SIMPLIFIED_CHINESE));
        // Hong Kong Chinese given with no script must map to the simplified form.
        assertEquals("zh-Hans", languageOf(new Locale("zh", "HK")));
        assertEquals("id", languageOf(new Locale("in", "ID")));
    }
}
