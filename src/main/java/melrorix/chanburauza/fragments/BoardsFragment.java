/*
 * Shows the user's saved boards for the current site in a list and keeps that list in
 * SharedPreferences, under the site's base URL. The field boards holds the full list of available
 * boards. It comes from the site API through loadCallback, or for EightChanProvider from the saved
 * list itself. Edits made by dragging, swiping, sorting, the add and remove menu actions, the
 * selection dialog and the add dialog all change the adapter's list and then write it back through
 * saveBoards. The full list survives recreation through SingleListCache: onSaveInstanceState puts
 * it and onCreate reads it back. onAttach must set the preferences and listener before onCreate
 * builds the adapter that onCreateView attaches.
 */
package melrorix.chanburauza.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.ui.thread.BoardAdapter;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.api.ImageboardApi;
import melrorix.chanburauza.api.sites.EightChanProvider;
import melrorix.chanburauza.api.sites.LainchanApi;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.utilities.PreferenceMenuMap;
import melrorix.chanburauza.utilities.cache.SingleListCache;
import melrorix.chanburauza.utilities.e.DialogListCallback;
import melrorix.chanburauza.utilities.e.ResultCallback;
import melrorix.chanburauza.utilities.e.Trigger;
import melrorix.chanburauza.viewholders.BoardDescriptionHolder;

/**
 * UI for viewing and selecting boards
 *
 * @see BoardsFragment.BoardSelectListener
 */
public class BoardsFragment extends android.support.v4.app.Fragment
        implements AddBoardDialog.BoardAddedListener, Trigger, DialogListCallback {

    /**
     * Implemented by the host context. onAttach(Context) casts the context to this interface and throws
     * if it doesn't implement it.
     */
    public interface BoardSelectListener {
        /**
         * Callback triggered when a board is selected
         */
        void onBoardSelected(Board selectedBoard, List<Board> allBoards);
    }

    /**
     * Full list of boards the user can pick from, not the displayed list; null until a fetch
     * succeeds or the cache restores it, and a null value makes onCreateView fetch.
     */
    private List<Board> boards;
    private BoardSelectListener listener;
    private BoardAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private FloatingActionButton fab;
    private android.support.v7.widget.helper.ItemTouchHelper touchHelper;
    /**
     * Private preference file holding each site's saved board list as JSON keyed by base URL, plus
     * the sort order and lock flag.
     */
    private SharedPreferences boardPrefs;
    private SharedPreferences defaultPrefs;
    /**
     * Built in onCreateOptionsMenu and attached to the sort popup in onOptionsItemSelected, so
     * sorting only works once the options menu has been created.
     */
    private PopupMenu.OnMenuItemClickListener popupMenuListener;

    /**
     * Receives the asynchronous board load started in fetchBoards; each branch hides the progress
     * indicators before reporting.
     */
    private ResultCallback<List<Board>> loadCallback = new ResultCallback<List<Board>>() {
        @Override
        public void onError(int resultCode, String description) {
            // The result can arrive after the fragment has left its activity, when the views and
            // snackbar anchor are no longer usable, so it is dropped then.
            if (isAdded()) {
                MediaUtils.hideLoading(progressBar, swipeRefresh);
                Snackbar.make(
                        recyclerView,
                        MediaUtils.formatCountLabel(resultCode, description),
                        0
                ).show();
            }
        }

        @Override
        public void onMessage(String message) {
            if (isAdded()) {
                MediaUtils.hideLoading(progressBar, swipeRefresh);
                Snackbar.make(
                        recyclerView,
                        message,
                        0
                ).show();
            }
        }

        @Override
        public void onSuccess(List<Board> result) {
            if (isAdded()) {
                MediaUtils.hideLoading(progressBar, swipeRefresh);

                // Lainchan boards are not refreshed by pulling, so the swipe gesture is turned off
                // after the first load.
                if (ApiRegistry.getInstance().isLainchan()) {
                    swipeRefresh.setEnabled(false);
                }

                // The fetched list becomes the full list, while the adapter is refilled from the
                // saved selection rather than from the result.
                boards = result;
                refreshAdapter();

                // The count follows the NSFW filter, e.g. 10 fetched boards with 3 of id 1 and the
                // NSFW preference off gives "3 boards available".
                int numBoards = getVisibleBoards().size();
                String msg = numBoards > 0 ? String.valueOf(numBoards) + " boards available" :
                        "No boards available";

                Snackbar.make(
                        recyclerView,
                        msg,
                        -1
                ).show();
            }
        }
    };

    // Drag up/down reorders the boards, swipe removes one
    private android.support.v7.widget.helper.ItemTouchHelper createTouchHelper(final BoardAdapter adapter) {
        // Drag flags 3 are ItemTouchHelper UP|DOWN and swipe flag 16 is START, so boards can only
        // be swiped toward the start edge.
        return new android.support.v7.widget.helper.ItemTouchHelper(new android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback(3, 16) {
            // Set when a drag actually changed a board's position, so the order gets saved
            boolean moved = false;
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Moves the board within the adapter's list on each drag step; nothing is saved
                // here, clearView does that once the drag ends.
                int fromPos = viewHolder.getAdapterPosition();
                int toPos = target.getAdapterPosition();
                Board toMove = adapter.getBoards().remove(fromPos);
                adapter.getBoards().add(toPos, toMove);
                adapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The board leaves the adapter list at once, but the list is only written to
                // preferences when the snackbar is dismissed.
                final int position = viewHolder.getAdapterPosition();
                final Board removed = adapter.getBoards().remove(position);
                adapter.notifyItemRemoved(position);

                // Duration -1 is Snackbar.LENGTH_SHORT; saving on dismissal means an Undo that
                // comes first is included in what gets saved.
                Snackbar.make(
                        recyclerView,
                        "Board removed",
                        -1
                ).setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int which) {
                        saveBoards(adapter.getBoards());
                        // For EightChanProvider the full list is the saved list, so the board
                        // leaves it too, unless Undo put it back. On other sites it stays
                        // available to pick again.
                        if (which != Snackbar.Callback.DISMISS_EVENT_ACTION
                                && ApiRegistry.getInstance().getApi() instanceof EightChanProvider) {
                            boards.remove(removed);
                        }
                    }
                }).setAction("Undo", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Puts the board back at its old index, e.g. a board swiped from position
                        // 2 returns to position 2, before onDismissed saves the list.
                        adapter.getBoards().add(position, removed);
                        adapter.notifyItemInserted(position);
                    }
                }).show();
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos,
                          RecyclerView.ViewHolder target, int toPos, int x, int y) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                // Records whether the last move step really changed position, so a drag that ends
                // where it began does not trigger a save.
                moved = fromPos != toPos;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Drags start only through onDragStart in createAdapter, which checks the lock
                // preference first.
                return false;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Saves the new order once per drag after the item settles, then resets the flag
                // for the next drag.
                if (moved) {
                    saveBoards(adapter.getBoards());
                    moved = false;
                }
            }
        });
    }

    private void saveBoards(List<Board> boards) {
        // Keyed by base URL, so each site keeps its own saved list and switching sites does not
        // overwrite another site's boards.
        String json = new Gson().toJson(boards);
        SharedPreferences.Editor editor = boardPrefs.edit();
        editor.putString(ApiRegistry.getInstance().getBaseUrl(), json);
        editor.apply();
    }

    private BoardAdapter createAdapter() {
        BoardDescriptionHolder.BoardDescriptionListener descListener =
                new BoardDescriptionHolder.BoardDescriptionListener() {
                    @Override
                    public void onDragStart(RecyclerView.ViewHolder viewHolder) {
                        // Locked boards ignore the drag handle, in addition to the touch helper
                        // being detached while locked.
                        if (!boardPrefs.getBoolean(
                                "chanburauza.key.KEY_LOCK_BOARDS", false)) {
                            touchHelper.startDrag(viewHolder);
                        }

                    }

                    @Override
                    public void onItemClick(View view, int position) {
                        // Guards against a stale position, for example a click arriving while the
                        // list is being cleared or refilled.
                        if (MediaUtils.isInRange(position, adapter.getItemCount())) {
                            listener.onBoardSelected(adapter.getBoards().get(position), adapter.getBoards());
                        }
                    }
                };

        // Starts empty; refreshAdapter, fetchBoards and the menu actions fill it later.
        return new BoardAdapter(new ArrayList<Board>(), descListener);
    }

    private List<Board> getVisibleBoards() {
        List<Board> boardList = new ArrayList<>();

        if (boards != null) {
            // With the NSFW preference on every board is kept; with it off only boards whose id is
            // 1 pass, and a null full list gives an empty result.
            boolean nsfw = defaultPrefs.getBoolean("nsfw", false);

            for (Board board : boards) {
                if (nsfw) {
                    boardList.add(board);
                } else {
                    if (board.getId() == 1) {
                        boardList.add(board);
                    }
                }
            }
        }

        return boardList;
    }

    private BoardSelectionDialog createMultiBoardDialog() {
        // The dialog receives the filtered full list and the saved list, and reports back through
        // onSelected because this fragment is its target.
        BoardSelectionDialog dialog = BoardSelectionDialog.newInstance(
                (ArrayList)getVisibleBoards(), (ArrayList)loadSavedBoards());
        dialog.setTargetFragment(this, 0);
        return dialog;
    }

    private void refreshAdapter() {
        // The adapter always mirrors the saved selection for the current site, not the full list
        // held in boards.
        List<Board> boards = loadSavedBoards();

        adapter.getBoards().clear();
        adapter.getBoards().addAll(boards);
        adapter.notifyDataSetChanged();
    }

    /**
     * Restore boards from SharedPreferences
     */
    private List<Board> loadSavedBoards() {
        Gson gson = new Gson();
        String json =
                boardPrefs.getString(ApiRegistry.getInstance().getBaseUrl(), null);

        // With nothing saved for this base URL the user starts with an empty selection.
        return json != null ? (List<Board>) gson.fromJson(json, new TypeToken<ArrayList<Board>>() {}.getType()) :
                new ArrayList<Board>();
    }

    private void fetchBoards() {

        // When the first load is shown with the progress bar, pull-to-refresh is disabled so both
        // indicators are not shown at once.
        if (MediaUtils.isVisible(progressBar)) {
            swipeRefresh.setEnabled(false);
        }

        // Without a network the load stops here; the Retry action goes through refreshBoards,
        // which shows the refresh spinner and calls this method again.
        if (!MediaUtils.isNetworkAvailable(getContext())) {
            MediaUtils.hideLoading(progressBar, swipeRefresh);
            Snackbar snackbar = Snackbar.make(recyclerView,
                    getString(R.string.no_internet),
                    0);
            snackbar.setAction(getString(R.string.retry), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshBoards();
                }
            });
            snackbar.show();
        } else if (ApiRegistry.getInstance().getApi() instanceof EightChanProvider) {
            // EightChanProvider loads nothing remotely: its full list is the saved list, so both
            // the full list and the adapter are filled from preferences.
            MediaUtils.hideLoading(progressBar, swipeRefresh);
            swipeRefresh.setEnabled(false);
            boards = loadSavedBoards();
            adapter.getBoards().clear();
            adapter.getBoards().addAll(boards);
            adapter.notifyDataSetChanged();
        } else {
            // Result or error comes back later through loadCallback.
            ApiRegistry.getInstance().getApi().loadBoards(loadCallback);
        }
    }

    public static BoardsFragment newInstance() {
        return new BoardsFragment();
    }

    private void sortBoards(int menuItemId) {

        // Sorting is skipped when no boards are visible, for example before the first load
        // finishes.
        if (!getVisibleBoards().isEmpty()) {
            switch(menuItemId) {
                // The Z-A item sorts titles descending, ignoring case; any other id falls through
                // to A-Z.
                case R.id.action_sort_boards_za:
                    Collections.sort(adapter.getBoards(), new Comparator<Board>() {
                        @Override
                        public int compare(Board board1, Board board2) {
                            return board2.getTitle().compareToIgnoreCase(board1.getTitle());
                        }
                    });
                    break;
                default:
                    Collections.sort(adapter.getBoards(), new Comparator<Board>() {
                        @Override
                        public int compare(Board board1, Board board2) {
                            return board1.getTitle().compareToIgnoreCase(board2.getTitle());
                        }
                    });
            }

            // Every row is rebound because any position may have changed, and the new order is
            // saved so it holds after a restart.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            saveBoards(adapter.getBoards());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boards, container, false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_boards);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchBoards();
            }
        });

        ImageboardApi api =  ApiRegistry.getInstance().getApi();

        // These two sites have no pull-to-refresh from the start; Lainchan is turned off again
        // after loading in loadCallback.
        if (api instanceof EightChanProvider || api instanceof LainchanApi) {
            swipeRefresh.setEnabled(false);
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // The floating button belongs to the activity layout, so this fragment replaces its click
        // listener each time its view is created.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On EightChanProvider boards are added one at a time through AddBoardDialog;
                // elsewhere the multi-select dialog opens once there are visible boards to choose
                // from.
                if (ApiRegistry.getInstance().getApi() instanceof EightChanProvider &&
                        boards != null) {
                    AddBoardDialog dialog = AddBoardDialog.newInstance(boards);
                    dialog.setTargetFragment(BoardsFragment.this, 0);
                    dialog.show(getFragmentManager(), "");
                } else if (!getVisibleBoards().isEmpty()) {
                    BoardSelectionDialog dialog = createMultiBoardDialog();
                    dialog.show(getFragmentManager(), "");
                }
            }
        });

        recyclerView = (RecyclerView) swipeRefresh.findViewById(R.id.recycler_view_boards);
        recyclerView.setAdapter(adapter);
        touchHelper = createTouchHelper(adapter);
        // While the lock preference is set the touch helper stays detached, so neither drag nor
        // swipe reaches the list.
        if (!boardPrefs.getBoolean("chanburauza.key.KEY_LOCK_BOARDS", false)) {
            touchHelper.attachToRecyclerView(recyclerView);
        }

        // A restored full list is reused without a network call; only the saved selection is
        // reloaded into the adapter.
        if (boards == null) {
            fetchBoards();
        } else {
            MediaUtils.setVisible(progressBar, false);
            refreshAdapter();
        }

        return view;
    }

    @Override
    public void onTriggered() {
        // Empties the list and shows the progress bar before reloading, which also disables
        // pull-to-refresh in fetchBoards.
        adapter.getBoards().clear();
        adapter.notifyDataSetChanged();
        MediaUtils.setVisible(progressBar, true);
        fetchBoards();
    }

    @Override
    public void onSelected(Dialog dialog, List<Board> selected) {
        // Merge example: saved [a, b, c] and selected [c, d, a] give toRemove [b] and toAdd [d],
        // so the result is [a, c, d].
        List<Board> saved = loadSavedBoards();
        List<Board> toRemove = new ArrayList<>();
        List<Board> toAdd = new ArrayList<>();

        // Keep the saved order: drop deselected boards and append the newly selected ones
        if (saved != null) {
            for (Board savedBoard : saved) {
                if (!selected.contains(savedBoard)) {
                    toRemove.add(savedBoard);
                }
            }

            for (Board newBoard : selected) {
                if (!saved.contains(newBoard)) {
                    toAdd.add(newBoard);
                }
            }

            saved.removeAll(toRemove);
            saved.addAll(toAdd);
            selected = saved;

        }

        adapter.getBoards().clear();
        adapter.getBoards().addAll(selected);
        adapter.notifyDataSetChanged();
        // Whichever list ends up in selected, the merged one in the usual case, is both shown and
        // saved, so the adapter and preferences stay in step.
        saveBoards(selected);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        boardPrefs = context.getSharedPreferences("chanburauza.shared_preferences.BOARDS", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Stores A-Z on first use so the sort popup always has a stored order to look up.
        if (boardPrefs.getString("chanburauza.key.KEY_BOARDS_SORT_ORDER", null) == null) {
            SharedPreferences.Editor editor = boardPrefs.edit();
            editor.putString("chanburauza.key.KEY_BOARDS_SORT_ORDER", "chanburauza.value.VALUE_BOARDS_SORT_ORDER_A_Z");
            editor.apply();
        }

        try {
            // The host activity receives board selections; a host that does not implement the
            // interface fails here, with the context in the message.
            listener = (BoardSelectListener) context;
        } catch (ClassCastException cce) {
            throw new ClassCastException(context.toString());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // EightChanProvider's full list is the saved list, so adding all would change nothing and
        // the item is hidden.
        if (ApiRegistry.getInstance().getApi() instanceof EightChanProvider) {
            menu.findItem(R.id.action_boards_add_all).setVisible(false);
        } else {
            menu.findItem(R.id.action_boards_add_all).setVisible(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_boards, menu);

        // Sorts first, then stores the chosen order mapped from the menu id so the popup can check
        // it next time.
        popupMenuListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int menuItemId = menuItem.getItemId();

                sortBoards(menuItemId);
                boardPrefs.edit().putString("chanburauza.key.KEY_BOARDS_SORT_ORDER", PreferenceMenuMap.MENU_ID_TO_PREF.get(menuItemId)).apply();

                return true;
            }
        };

        MenuItem lockItem = menu.findItem(R.id.action_lock_boards);
        SwitchCompat switchCompat =
                (SwitchCompat)lockItem.getActionView().findViewById(R.id.menu_switch);
        // The initial switch state and the adapter's lock flag both come from the stored
        // preference before the listener is attached, so setting the state does not write it back.
        if (switchCompat != null) {
            boolean locked = boardPrefs.getBoolean("chanburauza.key.KEY_LOCK_BOARDS", false);
            switchCompat.setChecked(locked);
            adapter.setLocked(locked);
            adapter.notifyDataSetChanged();
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences.Editor editor = boardPrefs.edit();
                    editor.putBoolean("chanburauza.key.KEY_LOCK_BOARDS", b);
                    editor.apply();

                    // Locked boards can't be dragged or swiped
                    if (b) {
                        // Passing null detaches the helper from the list, which stops both swipe
                        // and drag while locked.
                        touchHelper.attachToRecyclerView(null);
                    } else {
                        touchHelper.attachToRecyclerView(recyclerView);
                    }

                    adapter.setLocked(b);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onBoardAdded(Board board) {
        // AddBoardDialog is opened only for EightChanProvider, where the full list is the saved
        // list, so saving boards also saves the selection. The adapter holds a separate copy and
        // gets the same board appended.
        boards.add(board);
        saveBoards(boards);
        Snackbar.make(fab, "Board added", 0).show();
        adapter.getBoards().add(board);
        adapter.notifyItemInserted(adapter.getItemCount() - 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;

        switch (menuItem.getItemId()) {
            case R.id.action_boards_sort:

                PopupMenu popupMenu = new PopupMenu(getContext(),
                        getActivity().findViewById(R.id.action_boards_sort),
                        Gravity.END);

                popupMenu.getMenuInflater().inflate(R.menu.menu_popup_boards_sort, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(popupMenuListener);

                String sortOrder =
                        boardPrefs.getString("chanburauza.key.KEY_BOARDS_SORT_ORDER", null);
                // Maps the stored order back to its popup item so the current choice shows as
                // checked.
                int popupId = PreferenceMenuMap.PREF_TO_MENU_ID.get(sortOrder);

                MenuItem selectedItem = popupMenu.getMenu().findItem(popupId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }

                popupMenu.show();

                break;

            case R.id.action_boards_add_all:
                // Replaces the saved selection with every visible board, so NSFW filtering also
                // applies here.
                if (!getVisibleBoards().isEmpty()) {
                    adapter.getBoards().clear();
                    adapter.getBoards().addAll(getVisibleBoards());
                    adapter.notifyDataSetChanged();
                    saveBoards(adapter.getBoards());
                }
                break;

            case R.id.action_boards_remove_all:
                // The empty adapter list is saved, which clears this site's stored selection.
                adapter.getBoards().clear();
                adapter.notifyDataSetChanged();

                if (ApiRegistry.getInstance().getApi() instanceof EightChanProvider && boards != null) {
                    // For EightChanProvider the full list is the saved list, so it is emptied too,
                    // once loaded. Other sites keep their full list so boards can be picked again.
                    boards.clear();
                }

                saveBoards(adapter.getBoards());

                break;

            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created here rather than in onCreateView so the same adapter instance is reused when the
        // view is rebuilt.
        adapter = createAdapter();
        // This is null unless onSaveInstanceState(Bundle) cached a non-empty list, and a null list makes the view
        // fetch boards.
        boards = (List<Board>) SingleListCache.getInstance().get("chanburauza.key.KEY_BOARD_LIST");
    }

    public void refreshBoards() {
        // Skipped while a refresh is already running to avoid a second fetch. The work is posted
        // to the layout's queue, so swipeRefresh must already exist from onCreateView.
        if (!swipeRefresh.isRefreshing()) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    fetchBoards();
                }
            });
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An empty list is not cached, so after recreation boards stays null and the view fetches
        // again.
        if (boards != null && boards.size() > 0) {
            SingleListCache.getInstance().put("chanburauza.key.KEY_BOARD_LIST", boards);
        }
    }

}
