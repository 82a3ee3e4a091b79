/*
 * Recomputes your_replies with MediaUtils.countUserPosts and passes only that column to the
 * inherited updateBookmarkRow.
 */
package melrorix.chanburauza.services;

import android.content.ContentValues;

import melrorix.chanburauza.model.ThreadBookmark;
import melrorix.chanburauza.utilities.MediaUtils;

/**
 * IntentService task for bookmarks refresh;
 */
public class ThreadBookmarkReplyService extends ThreadBookmarkUpdateService {

    @Override
    public void processBookmark(ThreadBookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("your_replies", MediaUtils.countUserPosts(bookmark, getContentResolver()));
        updateBookmarkRow(bookmark, values);
    }
}
