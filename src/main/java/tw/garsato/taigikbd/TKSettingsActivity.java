package tw.garsato.taigikbd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The input method's settings: the screens' language (ui_locale), the keyboard theme, and the
 * hint and licence screens.
 */
public class TKSettingsActivity extends PreferenceActivity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(TKLocaleHelper.overrideContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TKLocaleHelper.setLocale(this);
        addPreferencesFromResource(R.xml.settings);
        findPreference("hint").setIntent(new Intent(this, TKHintActivity.class));
        findPreference("license").setIntent(new Intent(this, TKLicenseActivity.class));
    }
}
