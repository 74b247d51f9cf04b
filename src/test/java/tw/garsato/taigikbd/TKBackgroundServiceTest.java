/*
 * Tests the dictionary import, cancelling it, and raising word weights under Robolectric. TKHost
 * runs each started service intent, and the results are then read straight from the database.
 * setUp counts the INTENT_DB_READY broadcasts in ready, so a test can check how many imports
 * finished. row returns toneless|han|weight for one word, or null when the word is absent; count
 * returns the first column of a query.
 */
package tw.garsato.taigikbd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TKBackgroundServiceTest {
    private TKHost host;
    /**
     * Incremented on the main thread; broadcasts are delivered when runServices idles the main
     * looper, so the count is only current after that call.
     */
    private int ready;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        host = new TKHost();
        // Notifications are set up before any import runs, as TKInputMethodService.onCreate also
        // does.
        TKNotification.init(host.app);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ready++;
            }
        }, new IntentFilter(TKBackgroundService.INTENT_DB_READY));
    }

    private SQLiteDatabase db() {
        // Opened on first read only, so the version-1 test can write its own database file before
        // this helper opens one.
        if (db == null) {
            db = new TKDatabase(host.app).getReadableDatabase();
        }
        return db;
    }

    private String row(String table, String word) {
        Cursor c = db().rawQuery("select toneless, han, weight from " + table + " where word=?",
                new String[]{word});
        // The weight prints through Java's double formatting, so a fresh word shows "1.0" and a
        // carried weight "1.5".
        String s = c.moveToNext() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getDouble(2) : null;
        c.close();
        return s;
    }

    private int count(String sql) {
        Cursor c = db().rawQuery(sql, null);
        c.moveToNext();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void importFillsBothTablesAndCarriesVersion1WeightsOver() {
        // Builds an old version-1 file holding 我 with weight 1.5 in words and 1.25 in words_poj,
        // for the import to carry over.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(
                host.app.getDatabasePath(TKDatabase.DATABASE_NAME), null);
        v1.execSQL("create table words (word text primary key, toneless text, phrase_id int, weight real)");
        v1.execSQL("create index idx_words_with_weight on words (word, weight)");
        v1.execSQL("create table words_poj (word text primary key, toneless text, phrase_id int, weight real)");
        v1.execSQL("insert into words values ('gu\u00e1', 'gua', 3, 1.5)");
        v1.execSQL("insert into words_poj values ('g\u00f3a', 'goa', 3, 1.25)");
        v1.setVersion(1);
        v1.close();

        TKBackgroundService.updateDatabase(host.app);
        host.runServices();

        // The import fills 25 rows in each table; every new word starts at weight 1.0.
        assertEquals(25, count("select count(*) from words"));
        assertEquals(25, count("select count(*) from words_poj"));
        assertEquals("tsit|一|1.0", row("words", "tsi\u030dt"));
        assertEquals("chit|一|1.0", row("words_poj", "chi\u030dt"));
        assertEquals("chhi\u207f|青|1.0", row("words_poj", "chhi\u207f"));  // alternate
        assertEquals("kin-a-lit|今仔日|1.0", row("words", "kin-\u00e1-li\u030dt"));  // after a skipped one
        assertEquals("ang|翁|1.0", row("words", "ang"));                    // han before 、
        assertEquals("ah|矣|1.0", row("words", "ah"));                      // leading --
        assertEquals("lang|人|1.0", row("words", "l\u00e2ng"));             // second word
        assertEquals("gin-na|囡仔|1.0", row("words_poj", "g\u00edn-n\u00e1"));
        assertEquals("lu|汝|1.0", row("words", "l\u00fa"));
        // The weights from the version-1 file survive the import, 1.5 and 1.25, rather than being
        // reset to 1.0.
        assertEquals("gua|我|1.5", row("words", "gu\u00e1"));
        assertEquals("goa|我|1.25", row("words_poj", "g\u00f3a"));
        // No schema entry whose name ends in org after one more character remains; in LIKE the _
        // matches any single character.
        assertEquals(0, count("select count(*) from sqlite_master where name like '%_org'"));

        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // The last notification posted is the one saying the import is done; a progress maximum of
        // 0 means it shows no progress bar.
        Notification n = posted.get(posted.size() - 1);
        assertEquals(TKNotification.CHANNEL_INFO, n.getChannelId());
        assertEquals(host.app.getString(R.string.dict_db_done),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(1, ready);

        // A second import leaves the row count at 25 and broadcasts ready once more, making 2.
        TKBackgroundService.updateDatabase(host.app);
        host.runServices();
        assertEquals(25, count("select count(*) from words"));
        assertEquals(2, ready);
    }

    @Test
    public void terminateStopsAQueuedImportBeforeItReads() {
        // Terminate is queued behind the import yet stops it before it reads anything: no rows, no
        // notification and no broadcast.
        TKBackgroundService.updateDatabase(host.app);
        TKBackgroundService.terminateDatabase(host.app);
        host.runServices();

        assertEquals(0, count("select count(*) from words"));
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, ready);
    }

    @Test
    public void typedWordsGainWeightByWordAndByHanInBothTables() {
        TKBackgroundService.updateDatabase(host.app);
        // Both requests are queued after the import and run after it. "ANG" matches ang in both
        // tables despite its case, and 我 matches every word whose han is 我: gua, ua and goa.
        TKBackgroundService.incrementWordWeight(host.app, "ANG");
        TKBackgroundService.incrementWordWeight(host.app, "我");
        host.runServices();

        // One increment takes a weight from 1.0 to √2, about 1.4142135623730951.
        String sqrt2 = "|" + Math.sqrt(2);
        assertEquals("ang|翁" + sqrt2, row("words", "ang"));
        assertEquals("ang|翁" + sqrt2, row("words_poj", "ang"));
        assertEquals("gua|我" + sqrt2, row("words", "gu\u00e1"));
        assertEquals("ua|我" + sqrt2, row("words", "u\u00e1"));
        assertEquals("goa|我" + sqrt2, row("words_poj", "g\u00f3a"));
        // A word that was not typed keeps its weight of 1.0.
        assertEquals("tsit|一|1.0", row("words", "tsi\u030dt"));
    }
}
