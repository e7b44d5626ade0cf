/*
 * Switches a context's resources to a language code before its views are inflated, and returns the
 * same context.
 */
package kz.tormebex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Puts the chosen language on a context's resources before a screen is built.
 */
public class LocaleHelper {

    public static Context onAttach(Context context, String language) {
        // A null or empty code leaves the context and the default locale as they were.
        if (language == null || language.equals(""))
            return context;
        Locale locale = new Locale(language);
        // Also sets the JVM default locale, which changes formatting and parsing elsewhere in the
        // process, not only this context's strings.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }
}
