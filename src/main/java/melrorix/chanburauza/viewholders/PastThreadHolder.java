/*
 * Caches the views of one past-thread row and, when a PastThreadListener is given, turns taps on
 * the row's inner layout into onItemClick calls with the adapter position read at click time. The
 * constructor stores the listener before calling bindListeners, which reads that field.
 */
package melrorix.chanburauza.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import melrorix.chanburauza.R;

public class PastThreadHolder extends RecyclerView.ViewHolder {

  private View pastThreadLayout;
  public final TextView subjectText;
  public final TextView boardText;
  public final TextView timeText;
  public final TextView timeSectionText;
  public final SimpleDraweeView thumbnailView;
  protected PastThreadListener listener;

  public PastThreadHolder(View v, PastThreadListener listener) {
    super(v);
    pastThreadLayout = v.findViewById(R.id.relative_layout_past_thread);
    subjectText = (TextView) v.findViewById(R.id.text_view_subject);
    boardText = (TextView) v.findViewById(R.id.text_view_board);
    timeText = (TextView) v.findViewById(R.id.text_view_time);
    timeSectionText = (TextView) v.findViewById(R.id.text_view_time_section);
    thumbnailView = (SimpleDraweeView) v.findViewById(R.id.image_view_thumbnail);
    this.listener = listener;
    bindListeners();
  }

  /**
   * Overridable by subclasses; with a null listener the inner layout gets no click handler, so the
   * row does not respond to taps.
   */
  protected void bindListeners() {
    if (listener != null) {
      pastThreadLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onItemClick(v, PastThreadHolder.this.getAdapterPosition());
        }
      });
    }
  }

  public interface PastThreadListener {
    void onItemClick(View v, int pos);
  }
}
