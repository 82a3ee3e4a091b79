/*
 * Holds the views of one board row in a recycler list and forwards two gestures to the
 * BoardDescriptionListener given at construction. A tap anywhere on the row reports the view and
 * the row's adapter position, read at click time. Pressing down on the reorder handle hands the
 * holder itself to onDragStart so a drag can begin.
 */
package melrorix.chanburauza.viewholders;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import melrorix.chanburauza.R;

public class BoardDescriptionHolder extends RecyclerView.ViewHolder {

  public View rootView;

  public final TextView boardText;
  public final TextView descriptionText;
  public final ImageView reorderHandle;

  public BoardDescriptionHolder(View v, final BoardDescriptionListener listener) {
    super(v);
    rootView = v;
    boardText = (TextView) v.findViewById(R.id.text_view_board);
    descriptionText = (TextView) v.findViewById(R.id.text_view_description);
    reorderHandle = (ImageView) v.findViewById(R.id.reorder_handle);
    rootView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            listener.onItemClick(v, BoardDescriptionHolder.this.getAdapterPosition());
          }
        });

    reorderHandle.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN is consumed; every other action returns false, so it falls through to
        // the view's own handling.
        int action = MotionEventCompat.getActionMasked(motionEvent);
        if (action == MotionEvent.ACTION_DOWN) {
          listener.onDragStart(BoardDescriptionHolder.this);
          return true;
        }

        return false;
      }
    });
  }

  public interface BoardDescriptionListener {

    void onItemClick(View v, int pos);

    void onDragStart(RecyclerView.ViewHolder holder);
  }
}
