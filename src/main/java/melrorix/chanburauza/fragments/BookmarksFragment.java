/*
 * Lists the saved thread bookmarks for the current site and lets the user swipe one away with an
 * undo. loadBookmarks sends an asynchronous query through the QueryHandler made in onAttach,
 * filtered on the chan column by the ApiRegistry base URL. The query callback turns the rows into
 * ThreadBookmark objects with readBookmarks and merges them into the adapter's sorted list. Loads
 * run on each onResume, on each matching local broadcast while resumed, and on onTriggered, so
 * onAttach must run before any load or delete, and onCreate must run before a query finishes. Taps
 * go to the host activity, which must implement Listener.
 */
package melrorix.chanburauza.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.model.ThreadBookmark;
import melrorix.chanburauza.services.ThreadBookmarkWatcherService;
import melrorix.chanburauza.ui.thread.BookmarkThreadAdapter;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.LogUtils;
import melrorix.chanburauza.utilities.QueryHandler;
import melrorix.chanburauza.utilities.e.Trigger;
import melrorix.chanburauza.viewholders.ThreadSummaryHolder;

/**
 * Fragment responsible for showing the thread bookmarks.
 */
public class BookmarksFragment extends Fragment implements Trigger {

    /**
     * Last query result, kept beside the adapter's sorted list. removeBookmark searches it, while
     * swipes and clicks work on the sorted list, so the two can differ.
     */
    private List<ThreadBookmark> bookmarks;

    /**
     * Takes no arguments; all state is built in the constructor, onCreate and onAttach.
     */
    public static BookmarksFragment newInstance() {
        return new BookmarksFragment();
    }

    private BookmarkThreadAdapter adapter;

    /**
     * Created in onAttach from the host's ContentResolver. Both loadBookmarks and deleteBookmark
     * go through it, so neither may run before the fragment is attached.
     */
    private QueryHandler queryHandler;

    private QueryHandler.QueryCallback queryListener;

    /**
     * Registered in onResume and unregistered in onPause, so updates arrive only while the
     * fragment is resumed.
     */
    private BroadcastReceiver bookmarkReceiver;

    /**
     * Walks every remaining row of the cursor and builds one ThreadBookmark per row, finding each
     * column by name; a null cursor gives an empty list. The _id column becomes the owner id that
     * deleteBookmark later matches, and your_replies is stored through setLocalId.
     */
    private List<ThreadBookmark> readBookmarks(final Cursor cursor) {
        final List<ThreadBookmark> espers;

        espers = new ArrayList<>();
        if (null != cursor) {
            while (cursor.moveToNext()) {
                final long no;
                final String board;
                final String subject;
                final String comment;
                final String fileTime;
                final String ext;
                final int replies;
                final int images;
                final long lastVisit;
                final int newReplies;
                final int archived;
                final int deleted;
                final int yourPostCount;
                final ThreadBookmark esper;
                final int id;

                id = cursor.getInt(cursor.getColumnIndex("_id"));
                no = cursor.getLong(cursor.getColumnIndex("no"));
                board = cursor.getString(cursor.getColumnIndex("board"));
                subject = cursor.getString(cursor.getColumnIndex("sub"));
                comment =
                        cursor.getString(cursor.getColumnIndex("com"));
                fileTime =
                        cursor.getString(cursor.getColumnIndex("tim"));
                ext = cursor.getString(cursor.getColumnIndex("ext"));
                replies = cursor.getInt(cursor.getColumnIndex("replies"));
                images = cursor.getInt(cursor.getColumnIndex("images"));
                lastVisit = cursor.getLong(cursor.getColumnIndex("last_visit"));
                newReplies =
                        cursor.getInt(cursor.getColumnIndex("new_replies"));
                archived = cursor.getInt(cursor.getColumnIndex("archived"));
                deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
                yourPostCount =
                        cursor.getInt(cursor.getColumnIndex("your_replies"));
                esper = new ThreadBookmark();
                esper.setOwnerId(id);
                esper.setThreadNo(no);
                esper.setBoard(board);
                esper.setSubject(subject);
                esper.setComment(comment);
                esper.setFileTime(fileTime);
                esper.setReplies(replies);
                esper.setImages(images);
                esper.setFileExt(ext);
                esper.setLastVisit(lastVisit);
                esper.setNewReplies(newReplies);
                esper.setArchived(archived);
                esper.setDeleted(deleted);
                esper.setLocalId(yourPostCount);
                espers.add(esper);
            }
        }

        return espers;
    }

    private BookmarksFragment.Listener listener;

    /**
     * The callback and receiver are built here, before attach, because onAttach hands
     * queryListener to the new QueryHandler.
     */
    public BookmarksFragment() {
        super();
        // Replaces bookmarks with the query result. Only a shrinking result, down to none, calls
        // clear() before the rows are passed in, for example 5 rows before and 3 now.
        queryListener = new QueryHandler.EmptyQueryCallback() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void onQueryFinished(int token, final Object cookie,
                                        final Cursor cursor) {
                final int oldCount;

                // The size is taken before the list is refilled so the shrink check below can
                // compare the old count with the new one.
                oldCount = bookmarks.size();
                bookmarks.clear();
                bookmarks.addAll(readBookmarks(cursor));
                if (oldCount > bookmarks.size()) {
                    adapter.getSortedList().clear();
                }
                // An empty result adds nothing. A result that did not shrink is added without a
                // clear first, which leaves matching of rows it already holds to the sorted list.
                if (!bookmarks.isEmpty()) {
                    adapter.getSortedList().addAll(bookmarks);
                }
            }
        };

        bookmarkReceiver =
                new BroadcastReceiver() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        // Only this action is handled, the same one the filter in onResume
                        // registers; any other action is ignored.
                        if (intent.getAction().equals("chanburauza.intent.action.ACTION_THREAD_BOOKMARK_UPDATED")) {
                            LogUtils.logInfo("onReceive: chanburauza.intent.action.ACTION_THREAD_BOOKMARK_UPDATED");
                            loadBookmarks();
                        }
                    }
                };
    }

    /**
     * Deletes the row whose _id equals ownerId, with token 0 and a null cookie. The list is not
     * touched here because the swipe already took the item out of the sorted list.
     */
    private void deleteBookmark(final int ownerId) {
        final String[] args;

        args = new String[]{String.valueOf(ownerId)};
        queryHandler.startDelete(0, null, ChanBurauzaContentProvider.BOOKMARKS_URI, "_id = ?", args);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                  final ViewGroup container, final Bundle savedState) {
        final View rootView;
        final RecyclerView recyclerView;
        final android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback callback;
        final android.support.v7.widget.helper.ItemTouchHelper helper;

        rootView = inflater.inflate(R.layout.fragment_thread_bookmarks, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_bookmarks);
        // The adapter was built in onCreate, so a recreated view shows the same adapter and its
        // contents.
        recyclerView.setAdapter(adapter);
        // onMove returns false, so rows can never be reordered; only the swipe flag value given
        // here lets a row be swiped away.
        callback =
                new android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback(0, 16) {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public boolean onMove(final RecyclerView recyclerView,
                                     final RecyclerView.ViewHolder source, final RecyclerView.ViewHolder target) {
                        return false;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
                        final ThreadBookmark lastEsper;
                        final Snackbar snackBar;

                        // Removes the swiped bookmark from the list.
                        lastEsper = (ThreadBookmark) adapter.getSortedList().removeItemAt(viewHolder.getAdapterPosition());
                        // The deletion is deferred. The row stays in the database until the
                        // snackbar is dismissed, so undo only has to put the item back into the
                        // sorted list.
                        snackBar =
                                Snackbar.make(rootView, R.string.action_bookmark_removed,
                                        0);
                        // The click handler is empty; tapping the action still dismisses the
                        // snackbar with the action event, which onDismissed below turns into the
                        // undo.
                        snackBar.setAction(R.string.action_undo,
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        // Undo is handled when the snackbar is dismissed.
                                    }
                                });
                        snackBar.setCallback(new Snackbar.Callback() {

                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void onDismissed(Snackbar snackBar, int event) {
                                // 1: dismissed through the undo action.
                                if (event == 1) {
                                    adapter.getSortedList().add(lastEsper);
                                } else {
                                    // Every other dismissal event commits the removal by deleting
                                    // the stored row with this bookmark's owner id.
                                    deleteBookmark(lastEsper.getOwnerId());
                                }
                            }
                        });
                        snackBar.show();
                    }
                };
        helper = new android.support.v7.widget.helper.ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTriggered() {
        // Clears the visible list first, so the next query result goes into an empty sorted list
        // and replaces the old rows instead of merging with them.
        adapter.getSortedList().clear();
        loadBookmarks();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rebuilt on each attach from the new context's ContentResolver, using the callback made
        // in the constructor.
        queryHandler = new QueryHandler(context.getContentResolver(), queryListener);
        try {
            // Rethrown with only the context's description as its message, so a host that does not
            // implement Listener fails at attach.
            listener = (BookmarksFragment.Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString());
        }
    }

    /**
     * Finds the first bookmark in the last query result with the same thread number and board and
     * removes it from the sorted list only; the stored row and the bookmarks list stay unchanged.
     * No match does nothing.
     */
    public void removeBookmark(final Long threadNo, final String board) {
        for (ThreadBookmark esper : bookmarks) {
            if (esper.getThreadNo().equals(threadNo) && esper.getBoard().equals(board)) {
                adapter.getSortedList().remove(esper);
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        // Created before any query can finish, because the callback reads and refills this list.
        bookmarks = new ArrayList<>();
        adapter = new BookmarkThreadAdapter(new ThreadSummaryHolder.ThreadSummaryListener() {

            @Override
            public void onItemClick(final View v, final int position) {
                final ThreadBookmark esper;

                // The position indexes the sorted list, not bookmarks, since the two can differ
                // after a swipe or removeBookmark.
                esper = (ThreadBookmark) adapter.getSortedList().get(position);
                // The host gets the chosen bookmark and a List built from the sorted list by
                // GeneralUtils.toList, in the sorted list's order.
                listener.onBookmarkSelected(esper,
                        GeneralUtils.toList(adapter.getSortedList()));
            }
        });
    }

    public void loadBookmarks() {
        final String[] args;

        // Matching chan against the current base URL loads only the active site's bookmarks. No
        // sort order is requested; the adapter's sorted list does the ordering.
        args = new String[]{ApiRegistry.getInstance().getBaseUrl()};
        queryHandler.startQuery(0, null, ChanBurauzaContentProvider.BOOKMARKS_URI, null, "chan = ?",
                args, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // The watcher service starts only on a fresh creation, not on recreation from saved state,
        // and only when the watch preference is on, which defaults to off.
        if (null == savedState && PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .getBoolean("watch", false)) {
            getActivity().startService(new Intent(getContext(), ThreadBookmarkWatcherService.class));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, because updates sent while paused are not received.
        loadBookmarks();
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bookmarkReceiver,
                new IntentFilter("chanburauza.intent.action.ACTION_THREAD_BOOKMARK_UPDATED"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bookmarkReceiver);
    }

    /**
     * Implemented by the host activity; onAttach casts the context to it.
     */
    public interface Listener {

        void onBookmarkSelected(final ThreadBookmark esper,
                                final List<ThreadBookmark> bookmarks);
    }
}
