/*
 * Runs the keyboard. Creating the service sets up notifications and asks the background service to
 * update the dictionary database; destroying it asks that service to stop the work. The input view
 * is a TKKeyboardView, inflated in onCreateInputView. Each time input starts, the theme preference
 * is read again and looked up by reflection among TKKeyboardView's static fields. Keys commit text
 * to the editor at once, while word copies the letters of the word being typed. Space or enter
 * hands that word to the background service to raise its weight, then clears word.
 */
package tw.garsato.taigikbd;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Locale;

/**
 * The input method: hosts TKKeyboardView, starts the dictionary import and tells the background
 * service which words are typed.
 */
public class TKInputMethodService extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener {
    /**
     * The preference TKSettingsActivity sets: the name of one of TKKeyboardView's theme fields,
     * or "none" for the stock drawing.
     */
    public static final String PREF_KEYBOARD_THEME = "keyboard_theme";

    /**
     * Set only in onCreateInputView; onStartInputView and onKey use it, so the input view must be
     * created before either runs.
     */
    private TKKeyboardView keyboardView;
    /**
     * The letters typed since the last space or enter.
     */
    private final StringBuilder word = new StringBuilder();

    @Override
    public void onCreate() {
        super.onCreate();
        TKNotification.init(this);
        TKBackgroundService.updateDatabase(this);
    }

    @Override
    public void onDestroy() {
        // Database work is stopped before the service goes; the background service tests show that
        // an import still queued at that point writes nothing.
        TKBackgroundService.terminateDatabase(this);
        super.onDestroy();
    }

    @Override
    public View onCreateInputView() {
        keyboardView = (TKKeyboardView) getLayoutInflater().inflate(R.layout.input, null);
        keyboardView.setKeyboard(new Keyboard(this, R.xml.keyboard));
        keyboardView.setOnKeyboardActionListener(this);
        return keyboardView;
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        // With no stored preference this gives null, which leaves the theme null just as "none"
        // does.
        String name = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_KEYBOARD_THEME, null);
        TKKeyboardView.Theme theme = null;
        if (name != null && !name.equals("none")) {
            try {
                // Reads a public static field by name, so "orange" gives TKKeyboardView.orange, as
                // the settings test checks; a name with no such field throws a
                // ReflectiveOperationException and keeps the stock drawing.
                theme = (TKKeyboardView.Theme) TKKeyboardView.class.getField(name).get(null);
            } catch (ReflectiveOperationException e) {
                // an unknown name: the stock drawing
            }
        }
        keyboardView.setTheme(theme);
        // Without this, keys already drawn keep the previous theme until something else redraws
        // them.
        keyboardView.invalidateAllKeys();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();
        // With no editor attached, every key is ignored, including shift, and word is not touched.
        if (ic == null) {
            return;
        }
        switch (primaryCode) {
            case Keyboard.KEYCODE_SHIFT: {
                // Nothing else in onKey turns shift off, so it stays on for every following letter
                // until pressed again.
                keyboardView.setShifted(!keyboardView.isShifted());
                break;
            }
            case Keyboard.KEYCODE_DELETE: {
                // The editor loses one character even when word is empty, for example text typed
                // before the last space; word only shrinks when it has letters, so typing a, n, g,
                // x, delete leaves "ang" in both.
                ic.deleteSurroundingText(1, 0);
                if (word.length() > 0) {
                    word.setLength(word.length() - 1);
                }
                break;
            }
            case ' ':
            case '\n': {
                // A second space in a row finds word empty and reports nothing.
                if (word.length() > 0) {
                    TKBackgroundService.incrementWordWeight(this, word.toString());
                    word.setLength(0);
                }
                ic.commitText(String.valueOf((char) primaryCode), 1);
                break;
            }
            default: {
                // A shifted letter is stored upper-case in word too, so "ANG" is what gets
                // reported; the background service test shows "ANG" raising the weight of ang.
                String text = String.valueOf((char) primaryCode);
                if (keyboardView.isShifted()) {
                    text = text.toUpperCase(Locale.ROOT);
                }
                ic.commitText(text, 1);
                word.append(text);
                break;
            }
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
