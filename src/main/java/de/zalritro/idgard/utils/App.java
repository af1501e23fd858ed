/*
 * An Application subclass that keeps a static reference to itself for getContext and applies a
 * saved language at startup. When AppUtils reports a non-empty language, onCreate makes it the
 * process default locale and writes it into the app resources, and on API level N and below also
 * into the base context's resources. onConfigurationChanged writes it back on those levels so that
 * a system configuration change does not replace it.
 */
package de.zalritro.idgard.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class App extends Application {

    /**
     * Set in onCreate, so getContext returns null before the application has been created.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        Configuration config = AppUtils.getLanguageConfiguration(getContext());
        String lang = AppUtils.getDefaultLanguage(getContext());
        // An empty language keeps the system locale and leaves locale null, which also makes
        // onConfigurationChanged skip its override.
        if (!"".equals(lang)) {
            locale = new Locale(lang);
            Locale.setDefault(locale);
            config.setLocale(locale);
            createConfigurationContext(config);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                config.locale = locale;

                getBaseContext().getResources().updateConfiguration(config,
                        getBaseContext().getResources().getDisplayMetrics());
            }
        }
    }

    private static Locale locale;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (locale != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            newConfig.locale = locale;

            getBaseContext().getResources().updateConfiguration(newConfig,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

}
