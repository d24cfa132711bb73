package app.transfer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The language the user picked in settings: an index into languageNames, or -1 to follow the
 * system.
 */
public class LocalePrefs {
    private static final String KEY = "language_index";

    public static final String[] languageNames = {"English", "简体中文", "繁體中文", "Español", "Português", "Français",
            "Deutsch", "Русский", "العربية", "हिन्दी", "Bahasa Indonesia", "日本語", "한국어", "Türkçe", "Tiếng Việt", "ไทย"};
    private static final String[] languageTags = {"en", "zh-CN", "zh-TW", "es", "pt", "fr",
            "de", "ru", "ar", "hi", "in", "ja", "ko", "tr", "vi", "th"};

    public static int getLanguageIndex(Context context) {
        int index = PrefsHelper.getInt(KEY, -1);
        return index >= -1 && index < languageNames.length ? index : -1;
    }

    public static void setLanguageIndex(Context context, int index) {
        PrefsHelper.putInt(KEY, index);
    }

    /** The locale of a language index; the system's for -1. */
    public static Locale toLocale(int index) {
        if (index < 0 || index >= languageTags.length) {
            return Resources.getSystem().getConfiguration().locale;
        }
        return Locale.forLanguageTag(languageTags[index]);
    }

    /** Switches the context's (and the application's) resources to the language. */
    @SuppressWarnings("deprecation")
    public static void applyLanguage(Context context, int index) {
        Locale locale = toLocale(index);
        Locale.setDefault(locale);
        update(context.getResources(), locale);
        if (context.getApplicationContext() != null && context.getApplicationContext() != context) {
            update(context.getApplicationContext().getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void update(Resources res, Locale locale) {
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
