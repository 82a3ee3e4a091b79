/*
 * Looks up one thread bookmark from an intent and hands it to a subclass. IntentService runs
 * onHandleIntent on its worker thread. That method reads a board and thread number from the
 * extras, queries the bookmarks provider for the row matching the current base URL, board and
 * number, builds a ThreadBookmark from its columns and passes it to processBookmark. A subclass
 * can then write changes back through updateBookmarkRow, which updates that same row and notifies
 * local listeners.
 */
package melrorix.chanburauza.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;

import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.ThreadBookmark;

public abstract class ThreadBookmarkUpdateService extends IntentService {

    public ThreadBookmarkUpdateService() {
        super(null);
    }

    /**
     * Called only if the bookmark exists.
     */
    public abstract void processBookmark(ThreadBookmark bookmark);

    /**
     * Matches on _id using the bookmark's owner id, so it touches at most the row the bookmark was
     * read from. The local broadcast goes out only when the provider reports at least one changed
     * row; an owner id with no row updates nothing and sends nothing.
     */
    public void updateBookmarkRow(ThreadBookmark bookmark, ContentValues cv) {
        String whereSelection = BaseColumns._ID + " = ?";
        String[] whereArgs = {
                String.valueOf(bookmark.getOwnerId())
        };
        int updated = getContentResolver().update(ChanBurauzaContentProvider.BOOKMARKS_URI, cv, whereSelection, whereArgs);
        if (updated > 0) {
            Intent sendIntent = new Intent("chanburauza.intent.action.ACTION_THREAD_BOOKMARK_UPDATED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing thread-number extra yields the default 0, which fails the check below, so such
        // an intent is ignored; a missing board is ignored the same way.
        Long threadNo = intent.getLongExtra("exampledev.chanburauza.extra.Post.NO", 0);
        String board = intent.getStringExtra("exampledev.chanburauza.extra.Board.BOARD");
        boolean update = threadNo > 0 && board != null;

        if (update) {
            String bookmarkSelection = "chan = ? AND board = ? AND no = ?";
            String[] selectionargs = {ApiRegistry.getInstance().getBaseUrl(), board, String.valueOf(threadNo)};

            ThreadBookmark bookmark;
            try (Cursor cursor = getContentResolver().query(ChanBurauzaContentProvider.BOOKMARKS_URI, null, bookmarkSelection, selectionargs, null)) {
                bookmark = null;
                // Only the first matching row is used. With no match, bookmark stays null and
                // processBookmark is never called.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                    Long no = cursor.getLong(cursor.getColumnIndex("no"));
                    String b = cursor.getString(cursor.getColumnIndex("board"));
                    String sub = cursor.getString(cursor.getColumnIndex("sub"));
                    String com = cursor.getString(cursor.getColumnIndex("com"));
                    String tim = cursor.getString(cursor.getColumnIndex("tim"));
                    String ext = cursor.getString(cursor.getColumnIndex("ext"));
                    int replies = cursor.getInt(cursor.getColumnIndex("replies"));
                    int images = cursor.getInt(cursor.getColumnIndex("images"));
                    Long lastVisit = cursor.getLong(cursor.getColumnIndex("last_visit"));
                    int newReplies = cursor.getInt(cursor.getColumnIndex("new_replies"));
                    int archived = cursor.getInt(cursor.getColumnIndex("archived"));
                    int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                    int yourReplies = cursor.getInt(cursor.getColumnIndex("your_replies"));

                    bookmark = new ThreadBookmark();
                    bookmark.setOwnerId(id);
                    bookmark.setThreadNo(no);
                    bookmark.setBoard(b);
                    bookmark.setSubject(sub);
                    bookmark.setComment(com);
                    bookmark.setFileTime(tim);
                    bookmark.setReplies(replies);
                    bookmark.setImages(images);
                    bookmark.setFileExt(ext);
                    bookmark.setLastVisit(lastVisit);
                    bookmark.setNewReplies(newReplies);
                    bookmark.setArchived(archived);
                    bookmark.setDeleted(deleted);
                    // The your_replies column is stored on the bookmark through setLocalId.
                    bookmark.setLocalId(yourReplies);
                }
            }

            if (bookmark != null)
                processBookmark(bookmark);
        }
    }
}
