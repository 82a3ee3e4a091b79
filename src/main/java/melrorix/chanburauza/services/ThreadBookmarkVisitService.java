/*
 * Marks a bookmark as visited: new_replies is set to 0 and last_visit to the current time in
 * milliseconds, and only these two columns go to the inherited updateBookmarkRow.
 */
package melrorix.chanburauza.services;

import android.content.ContentValues;

import melrorix.chanburauza.model.ThreadBookmark;

/**
 * IntentService task for bookmarks refresh;
 */
public class ThreadBookmarkVisitService extends ThreadBookmarkUpdateService {

    @Override
    public void processBookmark(ThreadBookmark bookmark) {
        ContentValues values = new ContentValues();
        values.put("new_replies", 0);
        values.put("last_visit", System.currentTimeMillis());
        updateBookmarkRow(bookmark, values);
    }
}
