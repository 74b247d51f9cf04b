/*
 * Fills the two word tables from bundled CSV assets and raises word weights, as an IntentService
 * that runs queued requests one at a time on its worker thread. The static helpers queue an intent
 * that onHandleIntent sends on to the import or the weight update. The import starts from the
 * largest stored phrase_id and reads the phrase CSV together with an alternates CSV keyed by
 * phrase id. Each phrase is split into words, stored in tailo form in words and in POJ form in
 * words_poj. The static dbStop flag lets terminateDatabase stop the import between rows; a
 * finished run copies raised weights from backup tables and broadcasts INTENT_DB_READY.
 */
package tw.garsato.taigikbd;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class TKBackgroundService extends IntentService {
    public static final String INTENT_DB_READY = "tw.garsato.taigikbd.DATABASE_READY";
    public static final int  ACTION_UPDATE_DATABASE = 1;
    public static final int ACTION_INCREMENT_WORD_WEIGHT = 2;
    public static final String ACTION = "action";
    public static final String WORD = "word";
    /**
     * Maximum of the progress bar, compared against the combined row count of both word tables.
     */
    private static final int WORDS_TOTAL = 43755;
    /**
     * Once the largest stored phrase_id reaches this value, the import is treated as complete and
     * only the ready broadcast is sent.
     */
    private static final int PHRASE_ID_MAX = 60390;

    private SQLiteDatabase db;
    private boolean appDebug;

    /**
     * Static so that the static helpers, called from other components, reach the worker that is
     * running; the import loop checks it before reading each phrase row.
     */
    private static  AtomicBoolean dbStop = new AtomicBoolean(false);

    public TKBackgroundService() {
        super("bg");
    }

    /**
     * The stop flag is cleared before queueing, so a cancel from an earlier run does not end this
     * one at once.
     */
    public static void updateDatabase(Context context) {
        final Intent intent = new Intent(context, TKBackgroundService.class);
        intent.putExtra(ACTION, ACTION_UPDATE_DATABASE);
        dbStop.set(false);
        context.startService(intent);
    }

    /**
     * Only sets the flag: a running import stops at its next row, and a queued one returns before
     * it starts; the service itself is not stopped.
     */
    public static void terminateDatabase(Context context) {
        dbStop.set(true);
    }

    public static void incrementWordWeight(Context context, String word) {
        final Intent intent = new Intent(context, TKBackgroundService.class);
        intent.putExtra(ACTION, ACTION_INCREMENT_WORD_WEIGHT);
        intent.putExtra(WORD, word);
        context.startService(intent);
    }

    /**
     * The tokenizer returns each hyphen as its own token, so separators are kept where they are:
     * "a-b" becomes convert(a) + "-" + convert(b), and each syllable goes through parse,
     * tailo-to-POJ and composing text.
     */
    private static String wordTailoToPoj(String s) {
        StringBuilder b = new StringBuilder();
        StringTokenizer toker = new StringTokenizer(s, "-", true);
        while (toker.hasMoreTokens()) {
            String t = toker.nextToken();
            if (t.equals("-")) {
                b.append('-');
            }
            else {
                b.append(TKComposingUtils.getComposingTextPOJ(
                        TKComposingUtils.tailoToPoj(TKComposingUtils.parseState(t))));
            }
        }
        return b.toString();
    }

    @Override
    public void onCreate() {
        // dev env
        if (getPackageName().endsWith("debug")) {
            appDebug = true;
        }

        // One writable handle is opened per service instance and shared by every handler; opening
        // it is when TKDatabase creates or upgrades the tables.
        db = (new TKDatabase(this)).getWritableDatabase();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        db.close();
    }

    protected void log(String msg) {
        if (appDebug) {
            // Milliseconds within the current hour, e.g. 3,725,000 ms past the epoch hour mark
            // gives 3,725,000 % 3,600,000 = 125,000.
            final String timeNow = String.valueOf(System.currentTimeMillis() % (60 * 60 * 1000));
            final String threadName = Thread.currentThread().getName();
            msg = timeNow + " " + "[" + threadName + "] " + msg;
            // Each log line is handed to another service as an intent, and only in debug builds.
            startService(new TKLogIntent(this, msg));
        }
    }

    /**
     * Each object's text is appended straight after msg with no separator, and nulls appear as
     * "(null)", so log("total: ", 5) gives "total: 5".
     */
    protected void log(String msg, final Object ... objs) {
        if (objs != null && objs.length >= 1) {
            StringBuilder b = new StringBuilder(msg);
            for (Object o : objs) {
                if (o == null) {
                    b.append("(null)");
                }
                else {
                    b.append(o.toString());
                }
            }
            msg = b.toString();
        }
        log(msg);
    }

    protected void broadcastDatabaseReady() {
        Intent intent = new Intent(INTENT_DB_READY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // An intent with no action yields 0, which matches no case and is ignored.
        int action = intent.getIntExtra(ACTION, 0);
        switch (action) {
            case ACTION_INCREMENT_WORD_WEIGHT: {
                String word = intent.getStringExtra(WORD);
                incrementWordWeight(word);
                break;
            }
            case ACTION_UPDATE_DATABASE: {
                updateDatabase();
                break;
            }
        }
    }

    private int queryLastPhraseId() {
        // The import resumes from this id.
        Cursor cursor = db.rawQuery("select max(phrase_id) from words", new String[]{});
        cursor.moveToNext();
        int lastPhraseId = cursor.getInt(0);
        cursor.close();
        return lastPhraseId;
    }

    private int queryWordCount(final String tableName) {
        Cursor cursor = db.rawQuery("select count(*) from " + tableName, new String[]{});
        cursor.moveToNext();
        int total = cursor.getInt(0);
        cursor.close();
        return total;
    }

    private int queryWordCount() {
        // Both tables are counted because the progress bar counts tailo and POJ rows together.
        return queryWordCount("words") + queryWordCount("words_poj");
    }

    private void updateDatabase() {
        int lastPhraseId = queryLastPhraseId();

        if (lastPhraseId >= PHRASE_ID_MAX) {
            broadcastDatabaseReady();
            return;
        }

        // A cancel that arrives before the import starts returns with no notification and no
        // broadcast.
        if (dbStop.get()) {
            return;
        }

        log("begin updating database");

        final NotificationManager mgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, TKNotification.CHANNEL_INFO);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText(getResources().getString(R.string.dict_db_progressing));
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setOnlyAlertOnce(true);
        int wordsCounter = queryWordCount();
        // The first progress update comes after 100 more rows; later steps adapt to the insert
        // rate.
        int wordsCounterCheckPoint = wordsCounter + 100;
        builder.setProgress(WORDS_TOTAL, wordsCounter, false);
        mgr.notify(TKNotification.NOTIF_DICT_DB, builder.build());
        long timeStart = System.currentTimeMillis();
        int wordsCounterStart = wordsCounter;

        InputStream isPhrases = null;
        InputStream isAlts = null;
        try {
            isPhrases = getAssets().open("\u8a5e\u76ee\u7e3d\u6a94.csv");
            log("open phrases: ", isPhrases);

            CsvListReader phrases = new CsvListReader(new InputStreamReader(isPhrases), CsvPreference.STANDARD_PREFERENCE);
            isAlts = getAssets().open("\u53c8\u97f3.csv");
            log("open alts: ", isAlts);
            CsvListReader alts = new CsvListReader(new InputStreamReader(isAlts), CsvPreference.STANDARD_PREFERENCE);

            // skip table header
            List<String> phrase = phrases.read();
            // An empty phrase file returns here: the finally block still clears the progress bar,
            // but no ready broadcast is sent.
            if (phrase == null) {
                return;
            }
            else {
                alts.read(); // skip alts table header
            }

            // total, tailo, poj
            int[] cnt = {0, 0, 0};
            final int phraseId_field = 0;
            final int reading_field = 2;
            final int phrase_field = 3;
            final int altPhraseId_field = 1;
            final int altPhrase_field = 2;
            // oneMore holds an alternate row read ahead whose id belongs to a later phrase, and
            // altPhraseId holds its id; the merge relies on both files being in ascending phrase
            // id order.
            List<String> oneMore = null;
            int altPhraseId = 0;
            while (!dbStop.get() && (phrase = phrases.read()) != null) {
                if (wordsCounter >= wordsCounterCheckPoint) {
                    // update progress
                    builder.setProgress(WORDS_TOTAL, wordsCounter, false);
                    mgr.notify(TKNotification.NOTIF_DICT_DB, builder.build());
                    long timeNow = System.currentTimeMillis();
                    long timeSpent = (timeNow - timeStart);
                    if (timeSpent <= 0) {
                        timeSpent = 1;
                    }
                    // The next step is the number of rows inserted per 10 seconds at the average
                    // rate so far: 2000 rows in 5000 ms gives 2000*10000/5000 = 4000. Clamping
                    // both the time and the step to at least 1 avoids a division by zero and keeps
                    // the checkpoint moving.
                    int checkPointStep = (int) ((wordsCounter - wordsCounterStart) * 10000 / timeSpent);
                    if (checkPointStep <= 0) {
                        checkPointStep = 1;
                    }
                    wordsCounterCheckPoint += checkPointStep;
                }

                int phraseId = Integer.parseInt(phrase.get(phraseId_field));

                // skip phrases already stored
                if (phraseId < lastPhraseId) {
                    continue;
                }

                String phraseText = phrase.get(phrase_field);

                // An empty cell is read back as null, so phrases with no text are skipped, and so
                // is the alternate merge for them.
                if (phraseText == null) {
                    continue;
                }

                String readingText = phrase.get(reading_field);
                updatePhrases(phraseId, phraseText, readingText, cnt);

                // An alternate for a skipped phrase is passed over, so the later ones still apply.
                if (oneMore != null && altPhraseId < phraseId) {
                    oneMore = null;
                }
                // Alternates are read forward: ids below this phrase are discarded, an equal id is
                // inserted with this phrase's reading, and a larger id is held in oneMore. At most
                // one alternate row is applied per phrase row. For example, with alternate 12
                // held, phrases 10 and 11 leave it in place, and phrase 12 applies it.
                if (oneMore == null) {
                    while ((oneMore = alts.read()) != null) {
                        int oneMorePhraseId = Integer.parseInt(oneMore.get(altPhraseId_field));
                        if (oneMorePhraseId < phraseId) {
                            continue;
                        }
                        else if (oneMorePhraseId == phraseId) {
                            updatePhrases(phraseId,
                                    oneMore.get(altPhrase_field),
                                    readingText, cnt);
                            altPhraseId = oneMorePhraseId;
                            oneMore = null;
                        }
                        else {
                            altPhraseId = oneMorePhraseId;
                        }
                        break;
                    }
                }
                else if (altPhraseId == phraseId) {
                    updatePhrases(phraseId,
                            oneMore.get(altPhrase_field),
                            readingText, cnt);
                    oneMore = null;
                }

                // Progress counts inserted rows, not phrases.
                wordsCounter = wordsCounterStart + cnt[1] + cnt[2];
            }

            log("total phrases: " + cnt[0]);
            log("total tailo words: ", cnt[1]);
            log("total poj words: ", cnt[2]);

            // After a cancel, the finally block shows the cancel text, and the backup tables are
            // left unmigrated.
            if (dbStop.get()) {
                builder.setContentText(getResources().getString(R.string.dict_db_cancel));
                // cancelled: database is not reported as ready
                return;
            }
            else {
                // Copies raised weights from the _org tables that a TKDatabase upgrade leaves
                // behind, then drops those tables.
                migrateTable("words");
                migrateTable("words_poj");
                builder.setContentText(getResources().getString(R.string.dict_db_done));
            }
        }
        catch (IOException e) {
            // After a read error, execution continues past the finally block, so the ready
            // broadcast is still sent.
            log("read phrases error: ", e);
            builder.setContentText(getResources().getString(R.string.dict_db_error));
        }
        finally {
            // A progress of (0, 0) removes the bar, and the same notification id replaces the
            // progress notification with the final text.
            builder.setProgress(0, 0, false);
            mgr.notify(TKNotification.NOTIF_DICT_DB, builder.build());
            if (isPhrases != null) {
                try {
                    log("close phrases: ", isPhrases);
                    isPhrases.close();
                }
                catch (IOException e) {
                    log("close phrases error: ", e);
                }
            }
            if (isAlts != null) {
                try {
                    log("close alts: ", isAlts);
                    isAlts.close();
                }
                catch (IOException e) {
                    log("close alts error: ", e);
                }
            }
        }
        log("end updating database");

        broadcastDatabaseReady();
    }

    /**
     * A '/' split takes precedence over parentheses: "A/B/C" gives three items and "A(B)" gives
     * "A" and "B". Each item, even an empty one, adds to cnt[0]. Any exception is logged and drops
     * the rest of that phrase only, so the import goes on.
     */
    private void updatePhrases(int phraseId, String phraseField, String readingField, int[] cnt) {
        String phrase = phraseField;
        try {
            phrase = phrase.trim();

            if (phrase.indexOf('/') >= 0) {
                String[] items = phrase.split("/");
                for (String i : items) {
                    cnt[0]++;
                    updatePhrase(phraseId, i.trim(), readingField, cnt);
                }
            }
            else if (phrase.indexOf('(') >= 0) {
                String[] items = phrase.split("[()]");
                for (String i : items) {
                    cnt[0]++;
                    updatePhrase(phraseId, i.trim(), readingField, cnt);
                }
            }
            else {
                cnt[0]++;
                updatePhrase(phraseId, phrase, readingField, cnt);
            }
        }
        catch (Exception e) {
            log("process phrase error (", e, "): ", phrase);
        }
    }

    private void updatePhrase(int phraseId, String phrase, String readingField, int[] cnt) {
        String word = phrase;

        // strip the leading "--" marker
        if (word.startsWith("--")) {
            word = word.substring(2);
        }

        String readings = readingField;
        // Only the reading text before the first U+3001 is used.
        int pos = readingField.indexOf('\u3001');
        if (pos >= 0) {
            readings = readingField.substring(0, pos);
        }

        // The pieces between the listed characters are joined into sum, which is then handed out
        // to the words one character per syllable.
        String[] items = readings.split("[\uff0c\uff1b\u3002\uff1f\u2014]+");
        String sum = "";
        for (String i : items) {
            sum += i;
        }

        int sumLen = sum.length();
        // Words split on whitespace, commas, periods and U+2014; syllables are split on those and
        // on hyphens too.
        String[] words = word.split("[\\s,.\u2014]+");
        for (int j = 0; j < words.length; j++) {
            String item = words[j].toLowerCase(Locale.ROOT);
            String[] syllables = item.split("[\\s,.\u2014-]+");
            String hanji = null;
            // With 4 han characters and the words "a-b" and "c-d", the first word takes 2
            // characters and the last takes the remaining 2. A word with more syllables than
            // characters left takes them all, and the words after it get a null han.
            if (sumLen > 0) {
                if (syllables.length > sumLen || j == words.length - 1) {
                    // last word, or more syllables than han characters left: take all the rest
                    hanji = sum;
                    sum = "";
                    sumLen = 0;
                } else {
                    hanji = sum.substring(0, syllables.length);
                    sum = sum.substring(syllables.length);
                    sumLen -= syllables.length;
                }
            }
            else {
                StringBuilder sb = new StringBuilder(syllables[0]);
                for (int k = 1; k < syllables.length; k++) {
                    sb.append(",").append(syllables[k]);
                }
                // With no han left, hanji stays null and the mismatch is only logged.
                log("syls=", sb.toString(), "(", syllables.length, ")",
                        " han=", sum, "(", sumLen, ")");
            }

            // The word is the primary key, so a word seen again keeps its first phrase_id and han,
            // and the insert is not counted.
            if (updateWord(phraseId, item, hanji, false)) {
                cnt[1]++; // count tailo word
            }

            // The POJ form is built from the whole lower-cased item, with its hyphens kept.
            String pojWord = wordTailoToPoj(item);
            if (updateWord(phraseId, pojWord, hanji, true)) {
                cnt[2]++; // count poj word
            }
        }
    }

    /**
     * New rows start at weight 1.0. With CONFLICT_IGNORE, insertWithOnConflict returns -1 when the
     * word already exists, so the result is true only for a new row.
     */
    private boolean updateWord(int phraseId, String wordText, String hanjiText, boolean poj) {
        ContentValues values = new ContentValues();
        String wordWithoutTone = TKComposingUtils.removeTone(wordText);
        values.put("word", wordText);
        values.put("toneless", wordWithoutTone);
        values.put("phrase_id", phraseId);
        values.put("han", hanjiText);
        values.put("weight", 1.0);
        long rc = db.insertWithOnConflict(poj ? "words_poj" : "words", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return (rc != -1);
    }

    /**
     * Four separate lookups are made: by word and by han in each table. The new weight is sqrt(w +
     * 1): 1.0 becomes about 1.414, then about 1.554, approaching about 1.618, where w = sqrt(w +
     * 1). For a han match, every row with that han gets the value computed from the first row
     * returned.
     */
    private void incrementWordWeight(String word) {
        String[] word_or_han = {word.toLowerCase(Locale.ROOT)};
        Cursor cursor = db.rawQuery("select weight from words where word=?", word_or_han);
        if (cursor.moveToNext()) {
            double weight = cursor.getDouble(0);
            ContentValues values = new ContentValues();
            values.put("weight", Math.sqrt(weight + 1));
            db.update("words", values, "word=?", word_or_han);
        }
        cursor.close();

        cursor = db.rawQuery("select weight from words where han=?", word_or_han);
        if (cursor.moveToNext()) {
            double weight = cursor.getDouble(0);
            ContentValues values = new ContentValues();
            values.put("weight", Math.sqrt(weight + 1));
            db.update("words", values, "han=?", word_or_han);
        }
        cursor.close();

        cursor = db.rawQuery("select weight from words_poj where word=?", word_or_han);
        if (cursor.moveToNext()) {
            double weight = cursor.getDouble(0);
            ContentValues values = new ContentValues();
            values.put("weight", Math.sqrt(weight + 1));
            db.update("words_poj", values, "word=?", word_or_han);
        }
        cursor.close();

        cursor = db.rawQuery("select weight from words_poj where han=?", word_or_han);
        if (cursor.moveToNext()) {
            double weight = cursor.getDouble(0);
            ContentValues values = new ContentValues();
            values.put("weight", Math.sqrt(weight + 1));
            db.update("words_poj", values, "han=?", word_or_han);
        }
        cursor.close();
    }

    /**
     * The backup is the table that TKDatabase.backupTable renamed with the _org suffix. Only
     * weights above the starting 1.0 are copied, matched by word; words missing from the new table
     * are skipped. Dropping the backup at the end makes later calls return early.
     */
    private void migrateTable(final String newTableName) {
        String oldTableName = newTableName + "_org";
        if (!TKDatabase.checkTableExist(db, oldTableName)) {
            return;
        }

        String oldIndexName = "idx_" + oldTableName + "_with_weight";
        // Dropping first keeps the create from failing when an index of that name already exists.
        db.execSQL("drop index if exists " + oldIndexName);
        db.execSQL("create index " + oldIndexName + " on " + oldTableName + " (weight)");

        Cursor cursor = db.rawQuery("select word, weight from " + oldTableName + " where weight > 1", new String[]{});
        while (cursor.moveToNext()) {
            String word = cursor.getString(0);
            double weight = cursor.getDouble(1);
            ContentValues values = new ContentValues();
            values.put("weight", weight);
            db.update(newTableName, values, "word=?", new String[]{word});
        }
        cursor.close();

        db.execSQL("drop table " + oldTableName);
    }
}
