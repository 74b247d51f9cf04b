/*
 * Tests the log screen. Import lines reach it and appear only once across pause and resume. Its
 * POJ button opens this input method's subtype settings, and its floating button shows a snackbar.
 */
package tw.garsato.taigikbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TKLogActivityTest {
    @Test
    public void importLinesReachTheLogScreenOnce() throws Exception {
        TKHost host = new TKHost();
        // TKHost keeps the one bound TKLogService, so the import's log lines are collected there
        // for the screen to read.
        TKBackgroundService.updateDatabase(host.app);
        host.runServices();

        ActivityController<TKLogActivity> screen = Robolectric.buildActivity(TKLogActivity.class).setup();
        // Lets the lines posted to the main thread reach the view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().resume();
        TextView logs = screen.get().findViewById(R.id.logs);
        String text = logs.getText().toString();
        assertTrue(text, text.split("\n")[0].endsWith("] begin updating database"));
        assertTrue(text, text.contains("] total tailo words: 25\n"));
        assertTrue(text, text.contains("] end updating database\n"));

        // A second pause and resume must not append the same lines again, so the text stays
        // exactly as before.
        screen.pause().resume();
        assertEquals(text, logs.getText().toString());
    }

    @Test
    public void pojButtonOpensThisInputMethodsSubtypesAndFabShowsASnackbar() throws Exception {
        // The host is built before the screen, so the input method list already holds the
        // manifest's methods.
        TKHost host = new TKHost();
        TKLogActivity screen = Robolectric.buildActivity(TKLogActivity.class).setup().get();

        screen.findViewById(R.id.poj).performClick();
        Intent it = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_INPUT_METHOD_SUBTYPE_SETTINGS, it.getAction());
        assertEquals(new ComponentName(host.app, TKInputMethodService.class).flattenToShortString(),
                it.getStringExtra(Settings.EXTRA_INPUT_METHOD_ID));

        screen.findViewById(R.id.fab).performClick();
        // The snackbar only appears after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Replace with your own action", snackbar.getText().toString());
    }
}
