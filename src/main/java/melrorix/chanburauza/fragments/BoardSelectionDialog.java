/*
 * Multi-choice dialog listing the argument boards by title, sorted case-insensitively, with boards
 * also present in the saved list pre-checked. Check state lives in checkedItems, index for index
 * with the sorted boards list, and toggles update it. On OK the checked boards are collected in
 * sorted order and passed with the dialog to a DialogListCallback taken from the target fragment.
 * Cancel dismisses the dialog, and touches outside it are ignored.
 */
package melrorix.chanburauza.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.e.DialogListCallback;

public class BoardSelectionDialog extends AppCompatDialogFragment {
    private List<Board> boards;
    /**
     * Parallel to boards after sorting: checkedItems[i] is the state of boards.get(i), so both
     * must follow the same order.
     */
    private boolean[] checkedItems;
    private DialogListCallback listener;

    public static BoardSelectionDialog newInstance(ArrayList<Board> boardList, ArrayList<Board> selectedBoardList) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("chanburauza.key.KEY_BOARD_LIST", boardList);
        args.putParcelableArrayList("chanburauza.key.KEY_SAVED_BOARD_LIST", selectedBoardList);
        BoardSelectionDialog fragment = new BoardSelectionDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Labels keep list order, so label i names boards.get(i); each title passes through
     * GeneralUtils.fromHtmlCompat before becoming text, and a null list yields an empty array.
     */
    private CharSequence[] toNames(List<Board> boardList) {
        if (boardList != null) {
            List<CharSequence> names = new ArrayList<>();
            for (Board board : boardList) {
                names.add(GeneralUtils.fromHtmlCompat(board.getTitle()).toString());
            }
            return names.toArray(new CharSequence[names.size()]);
        }
        return new CharSequence[0];
    }

    /**
     * Sorts in place by title ignoring case, so "b", "A", "c" becomes "A", "b", "c"; this has to
     * run before checkedItems is filled and the labels are built.
     */
    private void sortBoards(List<Board> boardList) {
        Collections.sort(boardList, new Comparator<Board>() {
            public int compareBoards(Board boardOne, Board boardTwo) {
                return boardOne.getTitle()
                        .compareToIgnoreCase(boardTwo.getTitle());
            }

            @Override
            public int compare(Board boardOne, Board boardTwo) {
                return compareBoards(boardOne, boardTwo);
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        boards = getArguments().getParcelableArrayList("chanburauza.key.KEY_BOARD_LIST");
        List<Board> selectedBoards = getArguments().getParcelableArrayList("chanburauza.key.KEY_SAVED_BOARD_LIST");
        // Items and checks are set up only when both argument lists are present; otherwise the
        // dialog shows no items.
        if (boards != null && selectedBoards != null) {
            checkedItems = new boolean[boards.size()];
            sortBoards(boards);
            for (int i = 0; i < boards.size(); i++) {
                // List.contains matches by Board.equals, so pre-checking depends on how Board
                // defines equality.
                if (selectedBoards.contains(boards.get(i))) {
                    checkedItems[i] = true;
                }
            }
            builder.setMultiChoiceItems(toNames(boards), checkedItems, new android.content.DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Mirrors each toggle into checkedItems, the array the OK handler reads.
                    if (checkedItems != null) {
                        checkedItems[which] = isChecked;
                    }
                }
            });
        }
        builder.setPositiveButton(getString(R.string.action_ok), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Checked boards are gathered in sorted order, not in the order they were ticked.
                List<Board> selectedBoards = new ArrayList<>();
                for (int i = 0; i < boards.size(); i++) {
                    if (checkedItems[i]) {
                        selectedBoards.add(boards.get(i));
                    }
                }
                // AlertDialog also closes on this button, so the listener gets the dialog as it is
                // being dismissed.
                listener.onSelected(BoardSelectionDialog.this.getDialog(), selectedBoards);
            }
        });
        builder.setNegativeButton(getString(R.string.action_cancel), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BoardSelectionDialog.this.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // With outside touches ignored, the dialog closes only through its buttons or the back
        // key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Listener comes only from getTargetFragment(), with no context fallback as in AddBoardDialog; it must
            // implement DialogListCallback.
            listener = (DialogListCallback) getTargetFragment();
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString());
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A fragment already registered under this tag makes the call a no-op, so the dialog is
        // never shown twice.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
}
