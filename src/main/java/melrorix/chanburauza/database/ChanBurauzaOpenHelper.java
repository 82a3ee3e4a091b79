/*
 * Defines the schema of ChanBurauza.db: a history table, a bookmark table and a post table, each
 * keyed by an autoincrement _id. SQLiteOpenHelper calls onCreate when the file is new and
 * onUpgrade when the stored version is below 3. The upgrade path drops and rebuilds all three
 * tables, so any version bump discards stored history, bookmarks and posts.
 */
package melrorix.chanburauza.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ChanBurauza database sqlite helper for table creation/upgrade.
 */
public class ChanBurauzaOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ChanBurauza.db";
    private static final String SQL_CREATE_THREAD_HISTORY_TABLE =
            "CREATE TABLE thread_history(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "no INTEGER," +
                    "board TEXT," +
                    "tim TEXT," +
                    "sub TEXT," +
                    "com TEXT," +
                    "time INTEGER DEFAULT 0," +
                    "chan TEXT," +
                    "ext TEXT" +
                    ")";

    /**
     * UNIQUE(chan,board,no) ON CONFLICT IGNORE turns a second insert of the same thread on the
     * same chan and board into a silent no-op instead of an error, so the existing row and its
     * counters are kept.
     */
    private static final String SQL_CREATE_BOOKMARK_TABLE =
            "CREATE TABLE thread_bookmark(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "no INTEGER," +
                    "board TEXT," +
                    "tim TEXT," +
                    "sub TEXT," +
                    "com TEXT," +
                    "replies INTEGER," +
                    "images INTEGER," +
                    "ext TEXT," +
                    "archived INTEGER DEFAULT 0," +
                    "deleted INTEGER DEFAULT 0," +
                    "new_replies INTEGER DEFAULT 0," +
                    "last_visit INTEGER DEFAULT 0," +
                    "chan TEXT," +
                    "your_replies INTEGER DEFAULT 0," +
                    "yous INTEGER DEFAULT 0," +
                    "new_yous INTEGER DEFAULT 0," +
                    "UNIQUE(chan,board,no) ON CONFLICT IGNORE" +
                    ")";

    private static final String SQL_CREATE_POST_TABLE =
            "CREATE TABLE thread_post(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "chan TEXT," +
                    "board TEXT," +
                    "thread_number TEXT," +
                    "post_number TEXT," +
                    "date INTEGER DEFAULT 0" +
                    ")";

    public ChanBurauzaOpenHelper(Context context) {
        // Version 3 is compared with the version stored in the file to choose onCreate, onUpgrade
        // or onDowngrade.
        super(context, DATABASE_NAME, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_THREAD_HISTORY_TABLE);
        db.execSQL(SQL_CREATE_BOOKMARK_TABLE);
        db.execSQL(SQL_CREATE_POST_TABLE);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys = ON;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS thread_history");
        db.execSQL("DROP TABLE IF EXISTS thread_bookmark");
        db.execSQL("DROP TABLE IF EXISTS thread_post");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The default SQLiteOpenHelper downgrade throws, so opening a file written with a higher
        // schema version fails rather than being rebuilt.
        super.onDowngrade(db, oldVersion, newVersion);
    }
}
