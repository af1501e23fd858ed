/*
 * Produces a context whose resources use a chosen language, and reads or writes the locale through
 * the older single-locale Configuration field. wrap picks one of three paths by API level and
 * returns the resulting context wrapped in this class; the other helpers read or set
 * Configuration.locale directly.
 */
package de.zalritro.idgard.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LanguageContextWrapper extends ContextWrapper {

    public LanguageContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {

        Resources res = context.getResources();

        Configuration config = res.getConfiguration();

        // Language only, with no country or variant; for example "de" gives a locale with language
        // de and an empty country.
        Locale newLocale = new Locale(language);

        // From API 24 the process-wide default LocaleList is replaced too; below API 17 there is
        // no configuration context, so the shared Resources are updated in place and the original
        // context is wrapped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(newLocale);
            LocaleList localeList = new LocaleList(newLocale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            context = context.createConfigurationContext(config);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(newLocale);
            context = context.createConfigurationContext(config);
        } else {
            config.locale = newLocale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        return new LanguageContextWrapper(context);
    }

    public static Locale getSystemLocaleLegacy(Configuration config){
        return config.locale;
    }

    public static String getSystemLocaleLanguage(Context context){
        return getSystemLocaleLegacy(context.getResources().getConfiguration()).getLanguage();
    }

    public static void setSystemLocaleLegacy(Configuration config, Locale locale){
        config.locale = locale;
    }

}
