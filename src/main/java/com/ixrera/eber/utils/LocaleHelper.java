/*
 * Returns a context whose resources use the given language, and also sets the JVM default locale.
 * A null or empty language changes neither and returns the same context.
 */
package com.ixrera.eber.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Wraps a context so that its resources resolve in the chosen language.
 */
public class LocaleHelper {

    public static Context setLocale(Context context, String language) {
        if (TextUtils.isEmpty(language)) {
            return context;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // Copies the current configuration so that only the locale changes and density,
        // orientation and the rest stay as they are.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
