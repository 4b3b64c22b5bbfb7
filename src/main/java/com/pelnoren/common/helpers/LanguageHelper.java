package com.pelnoren.common.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Switches the language the app's strings load in.
 */
public class LanguageHelper {

    /**
     * Sets the default locale and the resources configuration of context (and of its application)
     * to lang, then returns that Locale. "gr" is the app's code for Greek and maps to "el". An
     * empty or null lang keeps the current default locale.
     */
    public static Locale changeLocal(Context context, String lang) {
        Locale locale;
        if (lang == null || lang.equals("")) {
            locale = Locale.getDefault();
        } else if (lang.equals("gr")) {
            locale = new Locale("el");
        } else {
            locale = new Locale(lang);
        }
        Locale.setDefault(locale);

        updateResources(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext.getResources() != context.getResources()) {
            updateResources(appContext.getResources(), locale);
        }
        return locale;
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
