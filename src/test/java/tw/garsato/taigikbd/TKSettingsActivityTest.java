/*
 * Tests the settings: the hint and licence screens follow the chosen language and return to the
 * system language. A chosen theme reaches the keyboard and its drawing, and the hint and licence
 * entries open their activities.
 */
package tw.garsato.taigikbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.inputmethodservice.Keyboard;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class TKSettingsActivityTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Returns the text of the first view in the content area, or of that view's own first child
     * when it is a group.
     */
    private static String shown(Activity a) {
        View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        if (v instanceof ViewGroup) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        return ((TextView) v).getText().toString();
    }

    private static String firstLocale(Activity a) {
        return a.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    @Test
    public void screensShowTheChosenLanguageAndTheSystemsAgain() {
        // commit writes synchronously, so the activities built next already read the new language.
        prefs.edit().putString("ui_locale", "m:zh-TW").commit();
        Activity hint = Robolectric.buildActivity(TKHintActivity.class).setup().get();
        Activity license = Robolectric.buildActivity(TKLicenseActivity.class).setup().get();
        assertEquals("zh-TW", firstLocale(hint));
        assertTrue(shown(hint).startsWith("啟用鍵盤"));
        assertEquals("zh-TW", firstLocale(license));
        assertTrue(shown(license).startsWith("本程式附帶"));

        // With "system" the screen falls back to the test environment's locale, en-US here.
        prefs.edit().putString("ui_locale", "system").commit();
        hint = Robolectric.buildActivity(TKHintActivity.class).setup().get();
        assertEquals("en-US", firstLocale(hint));
        assertTrue(shown(hint).startsWith("To enable"));
    }

    /**
     * Native graphics mode is needed so the bitmap holds real drawn pixels to read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chosenThemeDrawsTheKeyboardAndEntriesOpenTheirScreens() {
        TKSettingsActivity settings = Robolectric.buildActivity(TKSettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference("keyboard_theme")).setValue("orange");
        // The hint entry is at position 2 and the licence entry at 3, and clicking each starts its
        // own activity.
        settings.getPreferenceScreen().onItemClick(null, null, 2, 2);
        assertEquals(TKHintActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.getPreferenceScreen().onItemClick(null, null, 3, 3);
        assertEquals(TKLicenseActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The service is created after the theme was stored, so onStartInputView reads "orange".
        TKInputMethodService ime = Robolectric.buildService(TKInputMethodService.class).create().get();
        TKKeyboardView view = (TKKeyboardView) ime.onCreateInputView();
        ime.onStartInputView(new EditorInfo(), false);
        assertEquals(TKKeyboardView.orange, view.getTheme());

        // TKHost.draw draws twice, because the theme's background only shows from the second draw.
        Bitmap bitmap = TKHost.draw(view);
        Keyboard.Key q = view.getKeyboard().getKeys().get(0);
        // A point a quarter of the way into the first key lies on its face, away from the edges,
        // so it must have the theme's key colour.
        assertEquals(TKKeyboardView.orange.keyColor,
                bitmap.getPixel(q.x + q.width / 4, q.y + q.height / 4));
        // The corner pixel lies outside every key and shows the theme's background colour.
        assertEquals(TKKeyboardView.orange.bgColor, bitmap.getPixel(0, 0));
    }
}
