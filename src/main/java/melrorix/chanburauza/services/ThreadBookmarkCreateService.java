/*
 * Turns a ThreadBookmark passed in the start intent into a row of the bookmark table. Its fields
 * are copied into ContentValues, last_visit is set to the current time, chan is set to the current
 * API base URL and your_replies to the count from MediaUtils.countUserPosts. The row is then
 * inserted through the content provider. A local broadcast announces the new bookmark only when
 * the insert returns a URI.
 */
package melrorix.chanburauza.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.ThreadBookmark;
import melrorix.chanburauza.utilities.MediaUtils;

/**
 * IntentService task for bookmark creation;
 */
public class ThreadBookmarkCreateService extends IntentService {

    public ThreadBookmarkCreateService() {
        super(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This extra key must match exactly the key the sender used.
        ThreadBookmark bookmark = intent.getParcelableExtra("exampledev.chanburauza.extra.Parcelable.ThreadBookmark");
        Long threadNo = bookmark.getThreadNo();
        String board = bookmark.getBoard();
        String com = bookmark.getComment();
        String sub = bookmark.getSubject();
        String tim = bookmark.getFileTime();
        int replies = bookmark.getReplies();
        int images = bookmark.getImages();
        String ext = bookmark.getFileExt();
        int archived = bookmark.getArchived();

        ContentValues values = new ContentValues();
        values.put("no", threadNo);
        values.put("board", board);

        if (com == null) {
            values.putNull("com");
        } else {
            values.put("com", com);
        }

        if (sub == null) {
            values.putNull("sub");
        } else {
            values.put("sub", sub);
        }

        if (tim == null) {
            values.putNull("tim");
        } else {
            values.put("tim", tim);
        }

        if (ext == null) {
            values.putNull("ext");
        } else {
            values.put("ext", ext);
        }

        values.put("replies", replies);
        values.put("images", images);
        values.put("last_visit", System.currentTimeMillis());
        values.put("archived", archived);
        // chan is part of the unique key together with board and no, so the same thread number
        // under different base URLs gives separate bookmarks.
        values.put("chan", ApiRegistry.getInstance().getBaseUrl());
        values.put("your_replies", MediaUtils.countUserPosts(bookmark, getContentResolver()));

        // BOOKMARKS_URI maps to the whole-table match code, the only bookmark form that insert
        // accepts. Columns not set here, such as new_replies, yous and new_yous, take their table
        // default of 0.
        Uri uri = getContentResolver().insert(ChanBurauzaContentProvider.BOOKMARKS_URI, values);
        // The provider returns null when the insert yields a negative row id, and in that case no
        // broadcast is sent.
        if (uri != null) {
            // Inform listeners bookmark received
            Intent broadcast = new Intent("chanburauza.intent.action.ACTION_THREAD_BOOKMARK_CREATED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }
}
