/*
 * Runs the app once under Robolectric and prints what it shows, instead of asserting anything. If
 * a theme property is given, it is stored as a preference before the input method is created. Then
 * the log screen is opened, the input method and its keyboard view are built and started, and the
 * services are run before the screen is paused and resumed. The output covers the log text, the
 * theme's field name, the key labels row by row, any posted notifications, the rows of two
 * database tables and a PNG of the keyboard.
 */
package tw.garsato.taigikbd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * The app's start under Robolectric, standing in for Android; no test, so the default test run
 * leaves it out: mvn -q test -Dtest=TKStart [-Dkeyboard_theme=orange]. Opens the launcher screen,
 * creates the input method and its keyboard, runs the services the app starts, and prints what
 * each shows; writes the keyboard to target/keyboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TKStart {
    @Test
    public void start() throws Exception {
        TKHost host = new TKHost();
        String theme = System.getProperty(TKInputMethodService.PREF_KEYBOARD_THEME);
        // Without the property, preferences are left untouched. commit() writes synchronously, so
        // the value is stored before the service is built.
        if (theme != null) {
            // what a person picks in the keyboard's settings
            PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putString(TKInputMethodService.PREF_KEYBOARD_THEME, theme).commit();
        }
        // setup() carries the activity through create, start and resume.
        ActivityController<TKLogActivity> screen = Robolectric.buildActivity(TKLogActivity.class).setup();
        TKInputMethodService ime = Robolectric.buildService(TKInputMethodService.class).create().get();
        TKKeyboardView view = (TKKeyboardView) ime.onCreateInputView();
        // An empty EditorInfo stands for a plain text field; false means a fresh start, not a
        // restart.
        ime.onStartInputView(new EditorInfo(), false);
        host.runServices();
        screen.pause().resume();

        System.out.println("== log screen ==");
        System.out.println(((TextView) screen.get().findViewById(R.id.logs)).getText());
        String shown = "none, the stock drawing";
        // The view's theme is matched by identity against the Theme-typed public static fields. If
        // none matches, the fallback text stays.
        for (Field field : TKKeyboardView.class.getFields()) {
            if (field.getType() == TKKeyboardView.Theme.class && field.get(null) == view.getTheme()) {
                shown = field.getName();
            }
        }
        System.out.println("== keyboard (theme: " + shown + ") ==");
        StringBuilder keys = new StringBuilder();
        // A key without a label is printed as [delete]. A key flagged on the right edge ends the
        // line, so the printout follows the keyboard's rows.
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            keys.append(key.label != null ? key.label : "[delete]")
                    .append((key.edgeFlags & Keyboard.EDGE_RIGHT) != 0 ? "\n" : " ");
        }
        System.out.print(keys);
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // The shadow returns every notification posted while the app ran.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("== notification == " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        SQLiteDatabase db = new TKDatabase(host.app).getReadableDatabase();
        for (String table : new String[]{"words", "words_poj"}) {
            System.out.println("== " + table + " (word, toneless, phrase id, han, weight) ==");
            // The table name comes only from the fixed array. Ordering by phrase id, then word,
            // keeps the output stable between runs.
            Cursor c = db.rawQuery("select word, toneless, phrase_id, han, weight from " + table
                    + " order by phrase_id, word", null);
            while (c.moveToNext()) {
                System.out.println(c.getString(0) + " | " + c.getString(1) + " | " + c.getInt(2)
                        + " | " + c.getString(3) + " | " + c.getDouble(4));
            }
            c.close();
        }
        db.close();

        Bitmap bitmap = TKHost.draw(view);
        // PNG is lossless, so the quality argument has no effect. The target directory must
        // already exist.
        try (OutputStream out = new FileOutputStream("target/keyboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== keyboard picture: target/keyboard.png ==");
    }
}
