/*
 * Lists past threads, held as Draft records, in a SortedList ordered newest first by time, with a
 * date heading at the start of each calendar day. The SortedList callback forwards every change to
 * the adapter's notify methods. getItemViewType compares each row's short date with the row above
 * to pick the heading or plain layout, and bindHolder fills the subject, board, time, heading and
 * thumbnail. Callers change the data through getSortedList.
 */
package melrorix.chanburauza.ui.thread;

import android.net.Uri;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import melrorix.chanburauza.R;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.model.Draft;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.viewholders.PastThreadHolder;

public class PastThreadAdapter extends RecyclerView.Adapter {

    private SortedList<Draft> sortedList;
    private PastThreadHolder.PastThreadListener listener;

    public PastThreadAdapter(PastThreadHolder.PastThreadListener listener) {
        sortedList = new SortedList(Draft.class, new SortedList.Callback() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByDate((Draft) o1, (Draft) o2);
            }

            @Override
            public void onInserted(int position, int count) {
                PastThreadAdapter.this.notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                PastThreadAdapter.this.notifyItemRangeRemoved(position, count);
            }

            // Each position callback forwards to the matching adapter notify method.
            @Override
            public void onMoved(int fromPosition, int toPosition) {
                PastThreadAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public boolean areContentsTheSame(Object o1, Object o2) {
                return sameItemId((Draft) o1, (Draft) o2);
            }

            @Override
            public boolean areItemsTheSame(Object o1, Object o2) {
                return sameThreadId((Draft) o1, (Draft) o2);
            }

            @Override
            public void onChanged(int position, int count) {
                PastThreadAdapter.this.notifyItemRangeChanged(position, count);
            }

            // The arguments are reversed so that later times sort first. For example, times 2000,
            // 5000 and 3000 come out as 5000, 3000, 2000.
            public int compareByDate(Draft t1, Draft t2) {
                return t2.getTime().compareTo(t1.getTime());
            }

            public boolean sameThreadId(Draft first, Draft second) {
                return  first.getThreadNo().equals(second.getThreadNo());
            }

            public boolean sameItemId(Draft first, Draft second) {
                return first.getThreadNo().equals(second.getThreadNo());
            }
        });
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    /**
     * Type 1 inflates past_thread_section and any other value inflates past_thread. Both use
     * PastThreadHolder with the shared listener.
     */
    public PastThreadHolder createHolder(ViewGroup parent, int viewType) {
        View mItemOneView;
        View mItemSectionView;

        switch (viewType) {
            case 1:
                mItemSectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.past_thread_section, parent, false);
                return new PastThreadHolder(mItemSectionView, listener);
            default:
                mItemOneView = LayoutInflater.from(parent.getContext()).inflate(R.layout.past_thread, parent, false);
                return new PastThreadHolder(mItemOneView, listener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((PastThreadHolder) viewHolder, position);
    }

    public void bindHolder(PastThreadHolder pastThreadHolder, int position) {
        Draft thread = sortedList.get(position);

        String title = thread.getSubject();
        String commentText = thread.getComment();
        Long threadId = thread.getThreadNo();

        // Only null fields trigger the fallback from subject to comment to thread number, so an
        // empty subject is shown as it is.
        if (title == null) {
            if(commentText != null){
                title = commentText;
            } else {
                title = String.valueOf(threadId);
            }
        }
        pastThreadHolder.subjectText.setText(GeneralUtils.fromHtmlCompat(title));
        pastThreadHolder.boardText.setText(pastThreadHolder.boardText.getContext().getString(R.string.board, thread.getBoard()));
        // The row time uses the default locale's short time style, while the heading below uses
        // the full date style.
        pastThreadHolder.timeText.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(thread.getTime())));

        // This view is null for holders without a heading view, so those rows skip it.
        if(pastThreadHolder.timeSectionText != null) {
            Date date = new Date(thread.getTime());
            DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL);
            String dateString = dateFormat.format(date);
                // DateUtils.isToday checks the millisecond time against the device's current day.
                // A heading for today uses the time_section_today format around the full date, and
                // any other day shows the date alone.
                if(DateUtils.isToday(thread.getTime())){
                    pastThreadHolder.timeSectionText.setText(pastThreadHolder.timeSectionText.getResources().getString(R.string.time_section_today, dateString));
                } else {
                    pastThreadHolder.timeSectionText.setText(dateString);
                }
        }

        // The URL comes from the ApiRegistry singleton, built from board, file time and extension.
        // Entries without image or video media hide the view.
        if (pastThreadHolder.thumbnailView != null) {
            if(MediaUtils.isImageOrVideo(thread.getFileExt())){
                pastThreadHolder.thumbnailView.setImageURI(Uri.parse(ApiRegistry.getInstance().buildThumbnailUrl(thread.getBoard(),
                        thread.getFileTime(), thread.getFileExt())));
                pastThreadHolder.thumbnailView.setVisibility(View.VISIBLE);
            } else {
                pastThreadHolder.thumbnailView.setVisibility(View.GONE);
            }
        }
    }

    // A section header starts each new calendar day
    @Override
    public int getItemViewType(int position) {
        // The first row always gets a heading.
        if (position == 0) {
            return 1;
        }
        Draft current = sortedList.get(position);
        Draft last = sortedList.get(position - 1);
        Date utilDate = new Date(current.getTime());
        Date date1 = new Date(last.getTime());
        // Two rows share a section when their times format to the same short date in the default
        // locale and time zone. For example, 00:10 and 23:50 of the previous day fall in different
        // sections.
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
        return !dateFormat.format(utilDate).equals(dateFormat.format(date1)) ? 1 : 0;
    }

    /**
     * Callers add and remove drafts through this list, and the callback issues the adapter
     * notifications for them.
     */
    public SortedList<Draft> getSortedList() {
        return sortedList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
