/*
 * Shows the hint layout in an activity whose base context and locale are set through
 * TKLocaleHelper before the layout is inflated.
 */
package tw.garsato.taigikbd;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TKHintActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TKLocaleHelper.overrideContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TKLocaleHelper.setLocale(this);
        setContentView(R.layout.activity_hint);
    }
}
