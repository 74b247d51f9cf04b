/*
 * Activity that shows the license layout, with the UI locale applied through TKLocaleHelper on
 * every Android version.
 */
package tw.garsato.taigikbd;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TKLicenseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(TKLocaleHelper.overrideContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TKLocaleHelper.setLocale(this);
        setContentView(R.layout.activity_license);
    }

}
