/*
 * Applies the user's chosen UI language, read from the "ui_locale" preference, to activity
 * contexts. Two paths exist by Android version: setLocale rewrites the resources configuration on
 * older releases, and overrideContext returns a configuration context on API 24 and later; each
 * returns early on the other path, so an activity calls both, as TKLicenseActivity does.
 */
package tw.garsato.taigikbd;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import java.util.Locale;

public class TKLocaleHelper {
    /**
     * Locale list captured on the first overrideContext call that finds a preference value, kept
     * so later calls can reorder or restore it.
     */
    private static LocaleList localeList;

    /*
    This method should be called in onCreate().
    It's only used in Android < 7.0.
     */

    public static void setLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String val = pref.getString("ui_locale", null);
        // Only values prefixed "m:" name a manual locale; a missing or other value leaves the
        // configuration as it is.
        if (val != null && val.startsWith("m:")) {
            val = val.substring(2);
            Locale loc;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 to 23 the text after the prefix is parsed as a BCP 47 language tag.
                loc = new Locale.Builder().setLanguageTag(val).build();
            } else { // give it a try
                String[] tokens = val.split("-");
                String lang = tokens[0];
                String country = tokens.length <= 2 ? tokens[1] : tokens[2];
                loc = new Locale(lang, country);
            }
            Resources res = context.getResources();
            Configuration conf = res.getConfiguration();
            // Writing conf.locale and calling updateConfiguration changes the shared Resources in
            // place rather than creating a new context.
            conf.locale = loc;
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    /*
    This method should be called in attachBaseContext().
    It's only used in Android >= 7.0.
     */

    public static Context overrideContext(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return context;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String val = pref.getString("ui_locale", null);
        if (val == null) {
            return context;
        }
        Configuration conf = context.getResources().getConfiguration();

        // Captured only once, so a later restore uses this first list, not a list this method
        // already reordered.
        if (localeList == null) {
            localeList = conf.getLocales();
        }
        if (!val.startsWith("m:")) { /// restore original locales
            conf.setLocales(localeList);
            return context.createConfigurationContext(conf);
        } else { /// move selected locale to first
            val = val.substring(2);
            Locale selectedLocale = Locale.forLanguageTag(val);
            boolean moved = false;
            for (int i = 0; i < localeList.size(); i++) {
                if (localeList.get(i).equals(selectedLocale)) {
                    moved = true;
                    break;
                }
            }

            // The selected locale goes first and the others keep their order. With a list of en-US
            // and zh-TW: choosing zh-TW finds it, keeps size 2 and gives zh-TW, en-US; choosing ja
            // adds a slot, giving ja, en-US, zh-TW.
            Locale[] newlocales = new Locale[localeList.size() + (moved ? 0 : 1)];
            newlocales[0] = selectedLocale;
            int k = 1;
            // Stopping at k keeps the copy within the array, and skipping the selected locale
            // keeps it from appearing twice.
            for (int i = 0; i < localeList.size() && k < newlocales.length;) {
                Locale locale = localeList.get(i);
                if (!locale.equals(selectedLocale)) {
                    newlocales[k++] = locale;
                    i++;
                } else {
                    i++;
                }
            }
            conf.setLocales(new LocaleList(newlocales));
            return context.createConfigurationContext(conf);
        }
    }

}
