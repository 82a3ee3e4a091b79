/*
 * Dialog that asks for a board code and checks each edit: empty input and codes already in the
 * argument list set an error on the input layout. Pressing OK runs the lookup through
 * ApiRegistry.loadBoard only while no error is shown, and a non-cancelable progress dialog covers
 * the wait. Success passes the Board to the listener and closes the dialog. A failure or message
 * leaves it open with the text shown as the field error. The listener is resolved in onAttach,
 * from the target fragment if set, otherwise from the host context.
 */
package melrorix.chanburauza.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.utilities.e.ResultCallback;

public class AddBoardDialog extends AppCompatDialogFragment {
    /**
     * Set in onAttach; boardCallback calls it on a successful lookup, so the fragment must be
     * attached before a result arrives.
     */
    private BoardAddedListener listener;
    private ProgressDialog progressDialog;
    /**
     * Each branch first dismisses the progress dialog, because it was made non-cancelable and
     * would otherwise stay on screen after the lookup ends.
     */
    private ResultCallback<Board> boardCallback = new ResultCallback<Board>() {
        @Override
        public void onSuccess(Board board) {
            progressDialog.dismiss();
            listener.onBoardAdded(board);
            AddBoardDialog.this.dismiss();
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            progressDialog.dismiss();
            // Only an error or message branch reaches the field, so the dialog stays open for
            // another attempt.
            boardInputLayout.setError(MediaUtils.formatCountLabel(errorCode, errorMessage));
        }

        @Override
        public void onMessage(String message) {
            progressDialog.dismiss();
            boardInputLayout.setError(message);
        }
    };
    private TextInputLayout boardInputLayout;

    /**
     * Only the codes are stored, so duplicate checks compare strings, not Board objects; boards
     * with codes "a" and "g" become ["a", "g"].
     */
    public static AddBoardDialog newInstance(List<Board> boardList) {
        Bundle args = new Bundle();
        ArrayList<String> boardNames = new ArrayList<>();
        for (Board board : boardList) {
            boardNames.add(board.getCode());
        }
        args.putStringArrayList("chanburauza.key.KEY_BOARD_LIST", boardNames);
        AddBoardDialog fragment = new AddBoardDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * An exact, case-sensitive List.contains on the trimmed input: "g" matches "g" but "G" does
     * not, and a missing list means nothing counts as added.
     */
    private boolean isBoardAdded(String boardName) {
        List<String> boardList = getArguments().getStringArrayList("chanburauza.key.KEY_BOARD_LIST");
        return boardList != null && boardList.contains(boardName);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_add_board, null);
        boardInputLayout = (TextInputLayout) view.findViewById(R.id.text_input_layout_add_board);
        final EditText editText = (EditText) view.findViewById(R.id.edit_text_add_board);
        // Posting to the view's queue defers the keyboard request until the view has been attached
        // and laid out.
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        builder.setView(view);
        builder.setTitle("Add board");
        // A null listener here; the real handler is attached after show(), with getButton(-1)
        // being DialogInterface.BUTTON_POSITIVE.
        builder.setPositiveButton(getString(android.R.string.ok), null);
        // Empty on purpose: AlertDialog closes itself when this button is pressed.
        builder.setNegativeButton(getString(android.R.string.cancel), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        editText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, and the resulting error on boardInputLayout doubles as the
                // validation flag that the OK handler reads.
                String boardName = s.toString()
                        .trim();
                if (boardName.isEmpty()) {
                    boardInputLayout.setError("Board is required");
                } else if (isBoardAdded(boardName)) {
                    boardInputLayout.setError("Board already added");
                } else {
                    boardInputLayout.setError(null);
                }
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        // Positive button is wired after show() so the dialog stays open while the board is looked up
        alertDialog.getButton(-1)
                .setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String boardName = editText.getText()
                                .toString()
                                .trim();
                        // Setting the text to itself fires onTextChanged, so validation also runs
                        // for a field never edited; an untouched empty field gets "Board is
                        // required" before the check below. Resetting the text moves the cursor to
                        // the start, hence the setSelection to the end.
                        editText.setText(editText.getText());
                        editText.setSelection(editText.getText()
                                .length());
                        // Any error left by validation or a previous lookup blocks the request;
                        // the next edit recomputes it.
                        if (boardInputLayout.getError() == null) {
                            progressDialog.setMessage("Searching...");
                            progressDialog.show();
                            ApiRegistry.getInstance()
                                    .loadBoard(boardName, boardCallback);
                        }
                    }
                });
        return alertDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A target fragment takes priority over the context; whichever is picked must
            // implement BoardAddedListener, or the cast fails with the context's string as the
            // message.
            if (getTargetFragment() != null) {
                this.listener = (BoardAddedListener) getTargetFragment();
            } else {
                this.listener = (BoardAddedListener) context;
            }
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString());
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A fragment already registered under this tag makes the call a no-op, so a repeated tap
        // cannot stack two dialogs.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Implemented by the target fragment or host activity to receive the board found by the
     * lookup.
     */
    public interface BoardAddedListener {
        void onBoardAdded(Board board);
    }
}
