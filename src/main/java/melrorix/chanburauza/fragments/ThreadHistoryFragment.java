/*
 * Lists up to the 100 most recent visited threads for the current site and lets the user swipe one
 * away with an undo. loadHistory sends an asynchronous query through the QueryHandler made in
 * onAttach. The callback turns each row into a Draft, merges the rows into the adapter's sorted
 * list and scrolls to the top when the newest time changed. Loads run on each onResume and on
 * onTriggered, and a swipe deletes the stored row only after the undo snackbar is dismissed
 * without its action. Taps hand the Draft to the host activity, which must implement Listener.
 */
package melrorix.chanburauza.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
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
import melrorix.chanburauza.model.Draft;
import melrorix.chanburauza.ui.thread.PastThreadAdapter;
import melrorix.chanburauza.utilities.QueryHandler;
import melrorix.chanburauza.utilities.e.Trigger;
import melrorix.chanburauza.viewholders.PastThreadHolder;

/**
 * Fragment which is responsible for showing the thread history.
 */
public class ThreadHistoryFragment extends Fragment implements Trigger {

    /**
     * Created in onCreate. The query callback, swipe handler and click handler all work on its
     * sorted list.
     */
    private PastThreadAdapter adapter;

    private QueryHandler queryHandler;

    /**
     * Set in onCreateView and used by the query callback to scroll to the top.
     */
    private RecyclerView recyclerView;

    private ThreadHistoryFragment.Listener listener;

    /**
     * Built together with the field, so it already exists when onAttach passes it to the
     * QueryHandler.
     */
    private QueryHandler.QueryCallback queryListener = new QueryHandler.EmptyQueryCallback() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onQueryFinished(int token, final Object cookie, final Cursor cursor) {
            // A null cursor leaves the list as it is.
            if (null != cursor) {
                final List<Draft> results;

                results = new ArrayList<>();
                while (cursor.moveToNext()) {
                    final int id;
                    final long no;
                    final String board;
                    final String sub;
                    final String comment;
                    final String fileTime;
                    final long time;
                    final String ext;
                    final Draft draft;

                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                    no = cursor.getLong(cursor.getColumnIndex("no"));
                    board = cursor.getString(cursor.getColumnIndex("board"));
                    sub = cursor.getString(cursor.getColumnIndex("sub"));
                    comment =
                            cursor.getString(cursor.getColumnIndex("com"));
                    fileTime =
                            cursor.getString(cursor.getColumnIndex("tim"));
                    time =
                            cursor.getLong(cursor.getColumnIndex("time"));
                    ext =
                            cursor.getString(cursor.getColumnIndex("ext"));
                    // The _id column becomes the Draft id, which deleteThread later matches.
                    draft = new Draft();
                    draft.setId(id);
                    draft.setThreadNo(no);
                    draft.setBoard(board);
                    draft.setSubject(sub);
                    draft.setComment(comment);
                    draft.setFileTime(fileTime);
                    draft.setTime(time);
                    draft.setFileExt(ext);
                    results.add(draft);
                }

                // The comparison uses the adapter's value before the new rows are passed in. For
                // example, 100 before and 98 returned calls clear() first.
                if (results.size() < adapter.getItemCount()) {
                    adapter.getSortedList().clear();
                }

                // Both lists must be non-empty before index 0 is read. results.get(0) is the
                // newest row because the query sorts by time descending.
                if (results.size() > 0 && adapter.getItemCount() > 0) {
                    // Scroll to the top when the newest entry changed.
                    if (!results.get(0).getTime().equals(((Draft) adapter.getSortedList().get(0)).getTime())) {
                        recyclerView.scrollToPosition(0);
                    }
                }

                // Rows are added even when nothing was cleared, which leaves matching of entries
                // the sorted list already holds to the sorted list.
                adapter.getSortedList().addAll(results);
            }
        }
    };

    public static ThreadHistoryFragment newInstance() {
        return new ThreadHistoryFragment();
    }

    /**
     * Deletes the history row with this _id. The item has already left the sorted list through the
     * swipe.
     */
    private void deleteThread(final int ownerId) {
        final String[] args;

        args = new String[]{String.valueOf(ownerId)};
        queryHandler.startDelete(0, null, ChanBurauzaContentProvider.HISTORY_URI, "_id = ?", args);
    }

    public ThreadHistoryFragment() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rebuilt on each attach from the new context's ContentResolver, using the callback held
        // in the field.
        queryHandler = new QueryHandler(context.getContentResolver(), queryListener);
        try {
            listener =
                    (ThreadHistoryFragment.Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                  final ViewGroup container,
                  final Bundle savedInstanceState) {
        final View rootView;
        final android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback footerTouchHelperCallback;
        final android.support.v7.widget.helper.ItemTouchHelper helper;

        rootView =
                inflater.inflate(R.layout.fragment_thread_history, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view_past_threads);
        recyclerView.setAdapter(adapter);
        // onMove returns false, so rows never reorder; the swipe flag value given here is the only
        // one enabled.
        footerTouchHelperCallback =
                new android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback(0, 32) {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public boolean onMove(final RecyclerView recyclerView,
                                     final RecyclerView.ViewHolder source,
                                     final RecyclerView.ViewHolder target) {
                        return false;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onSwiped(final RecyclerView.ViewHolder viewHolder,
                                  final int direction) {
                        final Draft lastDraft;
                        final Snackbar snackBar;

                        // Removes the swiped thread from the list.
                        lastDraft = (Draft) adapter.getSortedList().removeItemAt(viewHolder.getAdapterPosition());
                        // The row stays in the database until the snackbar is dismissed, so undo
                        // only has to put the Draft back.
                        snackBar =
                                Snackbar.make(rootView, R.string.action_thread_removed,
                                        0);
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
                                    adapter.getSortedList().add(lastDraft);
                                } else {
                                    // Every other dismissal event deletes the stored row by the
                                    // Draft's id.
                                    deleteThread(lastDraft.getId());
                                }
                            }
                        });
                        snackBar.show();
                    }
                };
        helper = new android.support.v7.widget.helper.ItemTouchHelper(footerTouchHelperCallback);
        helper.attachToRecyclerView(recyclerView);

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTriggered() {
        // Clears first so the reload replaces the list instead of merging into it. With the
        // adapter empty, the callback's scroll check is skipped.
        adapter.getSortedList().clear();
        loadHistory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        adapter = new PastThreadAdapter(new PastThreadHolder.PastThreadListener() {

            @Override
            public void onItemClick(final View v, final int position) {
                final Draft draft;

                // The position indexes the sorted list, which reflects swipes at once.
                draft = (Draft) adapter.getSortedList().get(position);
                listener.onThreadSelected(draft);
            }
        });
    }

    public void loadHistory() {
        final String[] args;

        // The sort string carries LIMIT 100 along with time DESC, so only the newest 100 rows for
        // the current base URL are asked for.
        args = new String[]{ApiRegistry.getInstance().getBaseUrl()};
        queryHandler.startQuery(0,
                null,
                ChanBurauzaContentProvider.HISTORY_URI,
                null,
                "chan = ?",
                args,
                "time DESC LIMIT 100");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so rows added while the fragment was away show up.
        loadHistory();
    }

    public interface Listener {

        void onThreadSelected(final Draft draft);
    }
}
