/*
 * Checks that creating the keyboard asks for a database update first, and that typing into a real
 * editor commits the text and reports the finished word exactly once.
 */
package tw.garsato.taigikbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TKInputMethodServiceTest {
    @Test
    public void typingAWordCommitsItAndCountsItsUse() {
        Application app = RuntimeEnvironment.getApplication();
        TKInputMethodService ime = Robolectric.buildService(TKInputMethodService.class).create().get();
        // onCreate's updateDatabase is the first service start recorded.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TKBackgroundService.ACTION_UPDATE_DATABASE,
                started.getIntExtra(TKBackgroundService.ACTION, 0));

        assertTrue(ime.onCreateInputView() instanceof TKKeyboardView);
        EditText editor = new EditText(app);
        EditorInfo info = new EditorInfo();
        ((InputMethod) ime.onCreateInputMethodInterface())
                .startInput(editor.onCreateInputConnection(info), info);
        // onStartInputView needs the view from onCreateInputView, which is why that call comes
        // first.
        ime.onStartInputView(info, false);

        // The x and its delete cancel out in both the editor and word, and the space ends the
        // word, so "ang" is what gets reported.
        for (int code : new int[]{'a', 'n', 'g', 'x', Keyboard.KEYCODE_DELETE, ' '}) {
            ime.onKey(code, new int[]{code});
        }
        assertEquals("ang ", editor.getText().toString());
        Intent weight = shadowOf(app).getNextStartedService();
        assertEquals(TKBackgroundService.ACTION_INCREMENT_WORD_WEIGHT,
                weight.getIntExtra(TKBackgroundService.ACTION, 0));
        assertEquals("ang", weight.getStringExtra(TKBackgroundService.WORD));
        // Only one weight request was started; the delete and the letters start nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
