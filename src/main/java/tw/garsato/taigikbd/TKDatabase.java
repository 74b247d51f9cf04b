/*
 * Opens the SQLite store behind the keyboard: two tables with the same shape, words and words_poj,
 * each keyed by word with toneless form, phrase id, han and weight columns. A new file gets the
 * version 2 schema. On an upgrade or a downgrade, the existing tables are renamed with an _org
 * suffix and their old index names are freed, then the target version's schema is created empty.
 * TKBackgroundService later refills the new tables, copies raised weights from the _org tables and
 * drops them.
 */
package tw.garsato.taigikbd;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TKDatabase extends SQLiteOpenHelper {
    // 臺語輸入法資料庫
    public static final String DATABASE_NAME = "taigikbd.db";
    // 版本沿革
    // 1: 初版
    // 2: 新增 han 欄位
    public static final int DATABASE_VERSION = 2;

    public TKDatabase(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createVersion2(db);
    }

    /**
     * Version 2 adds the han column and an index on it; the other indexes pair word or toneless
     * with weight.
     */
    private void createVersion2(SQLiteDatabase db) {
        db.execSQL(
                "create table words (word text primary key, toneless text, phrase_id int, han text, weight real)");
        db.execSQL(
                "create index idx_words_with_weight on words (word, weight)");
        db.execSQL(
                "create index idx_words_toneless_weight on words (toneless, weight)");
        db.execSQL(
                "create index idx_words_phrase_id on words (phrase_id)");
        db.execSQL(
                "create index idx_words_han on words (han)");

        db.execSQL(
                "create table words_poj (word text primary key, toneless text, phrase_id int, han text, weight real)");
        db.execSQL(
                "create index idx_words_poj_with_weight on words_poj (word, weight)");
        db.execSQL(
                "create index idx_words_poj_toneless_weight on words_poj (toneless, weight)");
        db.execSQL(
                "create index idx_words_poj_phrase_id on words_poj (phrase_id)");
        db.execSQL(
                "create index idx_words_poj_han on words_poj (han)");
    }

    /**
     * The same tables as version 2, without the han column and its index.
     */
    private void createVersion1(SQLiteDatabase db) {
        db.execSQL(
                "create table words (word text primary key, toneless text, phrase_id int, weight real)");
        db.execSQL(
                "create index idx_words_with_weight on words (word, weight)");
        db.execSQL(
                "create index idx_words_toneless_weight on words (toneless, weight)");
        db.execSQL(
                "create index idx_words_phrase_id on words (phrase_id)");

        db.execSQL(
                "create table words_poj (word text primary key, toneless text, phrase_id int, weight real)");
        db.execSQL(
                "create index idx_words_poj_with_weight on words_poj (word, weight)");
        db.execSQL(
                "create index idx_words_poj_toneless_weight on words_poj (toneless, weight)");
        db.execSQL(
                "create index idx_words_poj_phrase_id on words_poj (phrase_id)");
}
    /**
     * The table name is bound as a parameter and counted among the table entries of sqlite_master.
     */
    static boolean checkTableExist(SQLiteDatabase db, final String table) {
        boolean rc = false;
        Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{table});
        cursor.moveToNext();
        if (cursor.getInt(0) > 0) {
            rc = true;
        }
        cursor.close();
        return rc;
    }

    /**
     * An old backup is dropped first so the rename cannot collide. The renamed table keeps its
     * indexes under their old names, so those are dropped to let the create step reuse them.
     */
    private void backupTable(SQLiteDatabase db, final String tableName) {
        if (checkTableExist(db, tableName)) {
            String tableOrgName = tableName + "_org";
            db.execSQL("drop table if exists " + tableOrgName);
            db.execSQL("alter table " + tableName + " rename to " + tableOrgName);
            db.execSQL("drop index if exists idx_" + tableName + "_with_weight");
            db.execSQL("drop index if exists idx_" + tableName + "_toneless_weight");
            db.execSQL("drop index if exists idx_" + tableName + "_phrase_id");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // The new tables start empty, so the service finds no stored phrase id and imports
            // everything again.
            backupTable(db, "words");
            backupTable(db, "words_poj");
        }

        // A target version other than 1 or 2 leaves the database with no word tables.
        switch (newVersion) {
            case 1: {
                createVersion1(db);
                break;
            }
            case 2: {
                createVersion2(db);
                break;
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Same flow as an upgrade, building the older target schema after the backups.
        if (newVersion < oldVersion) {
            backupTable(db, "words");
            backupTable(db, "words_poj");
        }

        switch (newVersion) {
            case 1: {
                createVersion1(db);
                break;
            }
            case 2: {
                createVersion2(db);
                break;
            }
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
