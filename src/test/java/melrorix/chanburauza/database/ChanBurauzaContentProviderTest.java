/*
 * Registers the app's content provider under its authority before each test and works through the
 * ContentResolver, checking insert, query, update and delete on the bookmarks, history and posts
 * URIs, both by selection and by row id. Two helpers keep the tests short: values builds
 * ContentValues from alternating key and value arguments, and column reads one column of every
 * matching row, ordered by _id. The remaining tests check that a repeated bookmark of the same
 * thread is dropped and that unmatched or single-row URIs are refused where the provider does not
 * support them.
 */
package melrorix.chanburauza.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The three tables through a ContentResolver, as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ChanBurauzaContentProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Robolectric resets the application between tests, so the provider is registered again
        // for each one.
        Robolectric.setupContentProvider(ChanBurauzaContentProvider.class, "melrorix.chanburauza.provider");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Every value is stored as its String.valueOf text, so 100 goes in as "100"; an odd number of
     * arguments throws ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private String[] column(Uri uri, String column, String selection, String... args) {
        // Rows are ordered by _id, so index 0 is the row with the lowest id.
        Cursor cursor = resolver.query(uri, new String[]{column}, selection, args, "_id");
        try {
            // The array is sized from getCount before reading, then filled in cursor order.
            String[] result = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                result[i] = cursor.getString(0);
            }
            return result;
        } finally {
            // Closes the cursor even when reading fails.
            cursor.close();
        }
    }

    /** Inserts, reads back, updates and deletes one row of a table, by selection and by id. */
    private void roundTrip(Uri uri, ContentValues row, String column, String changed) {
        // The insert is expected to return the table URI itself, not one with the new id appended.
        assertEquals(uri, resolver.insert(uri, row));
        assertEquals(1, column(uri, column, "chan=?", "4chan.org").length);

        ContentValues update = new ContentValues();
        update.put(column, changed);
        assertEquals(1, resolver.update(uri, update, "chan=?", new String[]{"4chan.org"}));
        assertEquals(changed, column(uri, column, null)[0]);

        // Reads the id of the only row so the single-row URI form can be checked for query and
        // delete.
        long id = Long.parseLong(column(uri, "_id", null)[0]);
        assertEquals(changed, column(ContentUris.withAppendedId(uri, id), column, null)[0]);
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(uri, id), null, null));
        assertEquals(0, column(uri, column, null).length);
    }

    @Test
    public void bookmarkRoundTrip() {
        roundTrip(ChanBurauzaContentProvider.BOOKMARKS_URI,
                values("chan", "4chan.org", "board", "g", "no", 100, "replies", 3), "new_replies", "2");
    }

    @Test
    public void historyRoundTrip() {
        roundTrip(ChanBurauzaContentProvider.HISTORY_URI,
                values("chan", "4chan.org", "board", "g", "no", 100, "sub", "Hello"), "sub", "Bye");
    }

    @Test
    public void postRoundTrip() {
        roundTrip(ChanBurauzaContentProvider.POSTS_URI,
                values("chan", "4chan.org", "board", "g", "thread_number", "100", "post_number", "101"),
                "post_number", "102");
    }

    @Test
    public void secondBookmarkOfTheSameThreadIsDropped() {
        Uri uri = ChanBurauzaContentProvider.BOOKMARKS_URI;
        // Same chan, board and no: the second insert is dropped and the first row's sub is kept,
        // while the same thread number on another site is a separate row, giving 2 rows in all.
        resolver.insert(uri, values("chan", "4chan.org", "board", "g", "no", 100, "sub", "first"));
        resolver.insert(uri, values("chan", "4chan.org", "board", "g", "no", 100, "sub", "second"));
        resolver.insert(uri, values("chan", "8ch.net", "board", "g", "no", 100, "sub", "other site"));
        assertEquals("first", column(uri, "sub", "chan=?", "4chan.org")[0]);
        assertEquals(2, column(uri, "sub", null).length);
    }

    @Test(expected = UnsupportedOperationException.class)
    public void unknownUriIsRefused() {
        // The provider matches no "boards" path, so the query throws.
        resolver.query(Uri.withAppendedPath(ChanBurauzaContentProvider.BASE_URI, "boards"), null, null, null, null);
    }

    @Test(expected = UnsupportedOperationException.class)
    public void insertIntoASingleRowUriIsRefused() {
        // Inserts are accepted only on table URIs; a URI with an id appended throws.
        resolver.insert(ContentUris.withAppendedId(ChanBurauzaContentProvider.HISTORY_URI, 1), values("chan", "x"));
    }
}
