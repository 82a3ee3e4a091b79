/*
 * Caches the views of one thread summary row and, when a ThreadSummaryListener is given, reports a
 * tap on the whole row with the adapter position read at click time. The constructor stores the
 * listener before calling bindListeners, which reads that field. The class has no bind method;
 * callers fill the public views themselves.
 */
package melrorix.chanburauza.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import melrorix.chanburauza.R;

public class ThreadSummaryHolder extends RecyclerView.ViewHolder {

  protected ThreadSummaryListener listener;
  public final View rootView;

  public final TextView subjectText;
  public final TextView boardText;
  public final TextView newPostCountText;
  public final TextView boardSectionText;
  public final TextView postStatusText;
  public final SimpleDraweeView thumbnailView;

  public ThreadSummaryHolder(View v, final ThreadSummaryListener listener) {
    super(v);
    rootView = v;
    subjectText = (TextView) v.findViewById(R.id.text_view_subject);
    boardText = (TextView) v.findViewById(R.id.text_view_board);
    thumbnailView = (SimpleDraweeView) v.findViewById(R.id.image_view_thumbnail);
    newPostCountText = (TextView) v.findViewById(R.id.text_view_new_post_count);
    boardSectionText = (TextView) v.findViewById(R.id.text_view_board_section);
    postStatusText = (TextView) v.findViewById(R.id.text_view_post_status);
    this.listener = listener;

    bindListeners();
  }

  /**
   * Overridable; a null listener leaves the row without a click handler, and a position read after
   * the item is removed can be RecyclerView.NO_POSITION.
   */
  protected void bindListeners() {
    if (this.listener != null) {
      this.rootView.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              listener.onItemClick(v, ThreadSummaryHolder.this.getAdapterPosition());
            }
          });
    }
  }

  public interface ThreadSummaryListener {

    void onItemClick(View v, int pos);

  }

}
