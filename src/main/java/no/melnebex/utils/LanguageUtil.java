/*
 * Applies a language code to both the default locale and the resources of the given context, so
 * strings loaded afterwards use that language.
 */
package no.melnebex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageUtil
{
    /** Switches the app's locale to the language code; an empty code changes nothing. */
    public static void setDefaultLocale(Context context, String lang)
    {
        // A null context is ignored as well.
        if (StringUtils.isEmpty(lang) || context == null) return;
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // The live configuration is copied and edited, then applied by updateConfiguration.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
        Resources appRes = context.getApplicationContext().getResources();
        // The application context can have its own Resources, which also need the new locale.
        if (appRes != res) appRes.updateConfiguration(config, appRes.getDisplayMetrics());
    }
}
