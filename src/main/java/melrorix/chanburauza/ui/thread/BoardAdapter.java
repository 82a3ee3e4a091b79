package melrorix.chanburauza.ui.thread;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.viewholders.BoardDescriptionHolder;

/**
 * The saved boards of the current site. The list is the adapter's own and is changed in place
 * through getBoards; whoever changes it notifies the adapter.
 */
public class BoardAdapter extends RecyclerView.Adapter<BoardDescriptionHolder> {

    private final List<Board> boards;
    private final BoardDescriptionHolder.BoardDescriptionListener listener;
    private boolean locked;

    public BoardAdapter(List<Board> boards, BoardDescriptionHolder.BoardDescriptionListener listener) {
        this.boards = boards;
        this.listener = listener;
    }

    public List<Board> getBoards() {
        return boards;
    }

    // Locked boards can't be reordered, so their drag handles are hidden on the next bind.
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public int getItemCount() {
        return boards.size();
    }

    @Override
    public BoardDescriptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_board, parent, false);
        return new BoardDescriptionHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(BoardDescriptionHolder holder, int position) {
        Board board = boards.get(position);
        holder.boardText.setText(holder.boardText.getContext().getString(R.string.board, board.getCode()));
        holder.descriptionText.setText(board.getTitle());
        holder.reorderHandle.setVisibility(locked ? View.GONE : View.VISIBLE);
    }
}
