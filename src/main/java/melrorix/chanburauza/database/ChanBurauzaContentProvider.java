/*
 * Exposes the app's three SQLite tables (history, bookmarks, posts) to content resolvers under the
 * authority melrorix.chanburauza.provider. Each public URI maps through URI_MATCHER to a table. A
 * trailing numeric segment narrows the operation to the row whose _id equals that number. query,
 * insert, delete and update all switch on the same match codes and reach the database through the
 * ChanBurauzaOpenHelper made in onCreate, so onCreate must run before any of them. Unmatched URIs
 * raise UnsupportedOperationException.
 */
package melrorix.chanburauza.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * ContentProvider for database sqlite operations.
 */
public class ChanBurauzaContentProvider extends ContentProvider {

    /**
     * The URI paths are plural, but the bookmark and post tables are named thread_bookmark and
     * thread_post. The path-to-table mapping exists only in the switch statements below.
     */
    public static final Uri BASE_URI = Uri.parse("content://melrorix.chanburauza.provider");
    public static final Uri HISTORY_URI = Uri.withAppendedPath(BASE_URI, "thread_history");
    public static final Uri BOOKMARKS_URI = Uri.withAppendedPath(BASE_URI, "thread_bookmarks");
    public static final Uri POSTS_URI = Uri.withAppendedPath(BASE_URI, "thread_posts");

    /**
     * With NO_MATCH, match() returns -1 for any unregistered URI, and that value falls into each
     * method's default branch.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    // Match codes: 1/2 history, 3/4 bookmarks, 5/6 posts (odd: whole table, even: single row by id)
    static {
        URI_MATCHER.addURI("melrorix.chanburauza.provider", "thread_history", 1);
        // The # wildcard matches only a numeric segment, so the value buildIdSelection later
        // splices into SQL is always digits.
        URI_MATCHER.addURI("melrorix.chanburauza.provider", "thread_history/#", 2);
        URI_MATCHER.addURI("melrorix.chanburauza.provider", "thread_bookmarks", 3);
        URI_MATCHER.addURI("melrorix.chanburauza.provider", "thread_bookmarks/#", 4);
        URI_MATCHER.addURI("melrorix.chanburauza.provider", "thread_posts", 5);
        URI_MATCHER.addURI("melrorix.chanburauza.provider", "thread_posts/#", 6);
    }

    private ChanBurauzaOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new ChanBurauzaOpenHelper(getContext());
        // Opening a writable database here makes SQLiteOpenHelper create or upgrade the schema
        // when the provider starts, not on the first query.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db != null;
    }

    /**
     * Builds a column=value clause from the URI's last path segment. For example,
     * thread_history/42 with "_id" gives "_id=42".
     */
    private static String buildIdSelection(String selection, Uri uri) {
        StringBuilder sb = new StringBuilder();
        sb.append(selection).append("=");
        sb.append(uri.getLastPathSegment());
        return sb.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case 1:
                qb.setTables("thread_history");
                break;
            case 2:
                qb.setTables("thread_history");
                // SQLiteQueryBuilder ANDs appendWhere with the caller's selection, so a selection
                // passed with an id URI further filters that single row.
                qb.appendWhere(buildIdSelection("_id", uri));
                break;
            case 3:
                qb.setTables("thread_bookmark");
                break;
            case 4:
                qb.setTables("thread_bookmark");
                qb.appendWhere(buildIdSelection("_id", uri));
                break;
            case 5:
                qb.setTables("thread_post");
                break;
            case 6:
                qb.setTables("thread_post");
                qb.appendWhere(buildIdSelection("_id", uri));
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // Reads go through the readable database, and groupBy and having are always null.
        Cursor cursor = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
                sortOrder);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowID;
        // Only the whole-table codes are accepted here; id URIs fall to the default branch and
        // throw.
        switch (URI_MATCHER.match(uri)) {
            case 1:
                rowID = db.insert("thread_history", null, contentValues);
                break;
            case 3:
                rowID = db.insert("thread_bookmark", null, contentValues);
                break;
            case 5:
                rowID = db.insert("thread_post", null, contentValues);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure, and the caller then gets null. On success
        // the same table URI comes back, not a row URI, so the new _id is not reported.
        return (rowID < 0) ? null : uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsAffected;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                rowsAffected = db.delete("thread_history", selection, selectionArgs);
                break;
            case 2:
                // For id URIs the row clause replaces the caller's selection entirely.
                rowsAffected = db.delete("thread_history", buildIdSelection("_id",
                        uri), selectionArgs);
                break;
            case 3:
                rowsAffected = db.delete("thread_bookmark", selection, selectionArgs);
                break;
            case 4:
                rowsAffected = db.delete("thread_bookmark", buildIdSelection("_id", uri), selectionArgs);
                break;
            case 5:
                rowsAffected = db.delete("thread_post", selection, selectionArgs);
                break;
            case 6:
                rowsAffected = db.delete("thread_post", buildIdSelection("_id",
                        uri), selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // This is the number of rows removed; a table URI with a null selection deletes every row
        // in that table.
        return rowsAffected;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsAffected;
        switch (URI_MATCHER.match(uri)) {
            case 1:
                rowsAffected = db.update("thread_history", contentValues, selection, selectionArgs);
                break;
            case 2:
                // As in delete, the id clause replaces any selection the caller passed.
                rowsAffected = db.update("thread_history", contentValues, buildIdSelection("_id", uri),
                        selectionArgs);
                break;
            case 3:
                rowsAffected = db.update("thread_bookmark", contentValues, selection, selectionArgs);
                break;
            case 4:
                rowsAffected = db.update("thread_bookmark", contentValues, buildIdSelection("_id", uri),
                        selectionArgs);
                break;
            case 5:
                rowsAffected = db.update("thread_post", contentValues, selection, selectionArgs);
                break;
            case 6:
                rowsAffected = db.update("thread_post", contentValues, buildIdSelection("_id", uri),
                        selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        return rowsAffected;
    }

}
