/*
 * Shows bookmarked threads in a RecyclerView, backed by a SortedList ordered by board name and
 * then by newest thread number. The SortedList callback turns each insert, removal, move and
 * change into the matching adapter notification, so callers edit the data through getSortedList
 * and the rows refresh themselves. getItemViewType marks the first row of each board as a section
 * row, and createHolder inflates a layout with a board heading for it. bindHolder then fills the
 * subject, status or stats, new-reply badge, heading and thumbnail.
 */
package melrorix.chanburauza.ui.thread;

import android.net.Uri;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import melrorix.chanburauza.R;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.model.ThreadBookmark;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.viewholders.ThreadSummaryHolder;

public class BookmarkThreadAdapter extends RecyclerView.Adapter {

    private SortedList<ThreadBookmark> sortedList;
    private ThreadSummaryHolder.ThreadSummaryListener listener;

    public BookmarkThreadAdapter(ThreadSummaryHolder.ThreadSummaryListener listener) {
        // Raw SortedList and Callback types are used, so each callback method casts its Object
        // arguments to ThreadBookmark.
        sortedList = new SortedList(ThreadBookmark.class, new SortedList.Callback() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareThreads((ThreadBookmark) o1, (ThreadBookmark) o2);
            }

            // Each position callback forwards to the matching adapter notify method.
            @Override
            public void onInserted(int position, int count) {
                BookmarkThreadAdapter.this.notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                BookmarkThreadAdapter.this.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                BookmarkThreadAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            // Row content counts as unchanged only when the id and every counter shown as a badge,
            // stat or status match.
            @Override
            public boolean areContentsTheSame(Object o1, Object o2) {
                return sameThreadState((ThreadBookmark) o1, (ThreadBookmark) o2);
            }

            @Override
            public boolean areItemsTheSame(Object o1, Object o2) {
                return sameThreadId((ThreadBookmark) o1, (ThreadBookmark) o2);
            }

            @Override
            public void onChanged(int position, int count) {
                BookmarkThreadAdapter.this.notifyItemRangeChanged(position, count);
            }

            // Boards sort alphabetically ignoring case, and within one board the larger thread
            // number comes first because the arguments are swapped. For example, a/100, B/5 and
            // a/250 sort as a/250, a/100, B/5.
            public int compareThreads(ThreadBookmark t1, ThreadBookmark t2) {
                int r = t1.getBoard().compareToIgnoreCase(t2.getBoard());
                if (r == 0) {
                    r = Long.compare(t2.getThreadNo(), t1.getThreadNo());
                }
                return r;
            }

            public boolean sameThreadId(ThreadBookmark first, ThreadBookmark second) {
                return first.getThreadNo().equals(second.getThreadNo());
            }

            public boolean sameThreadState(ThreadBookmark first, ThreadBookmark second) {
                // Covers new posts, reply and image counts, 404 state, archive state and own replies.
                // A change in any of them makes the pair unequal.
                return first.getThreadNo().equals(second.getThreadNo()) && first.getNewReplies() == second.getNewReplies() && first.getReplies() == second.getReplies() && first.getImages() == second.getImages() && first.getDeleted() == second.getDeleted() && first.getArchived() == second.getArchived() && first.getLocalId() == second.getLocalId();
            }
        });
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    /**
     * View type 1 inflates the section layout and any other value inflates the plain row. Both use
     * ThreadSummaryHolder with the shared listener.
     */
    public ThreadSummaryHolder createHolder(ViewGroup parent, int viewType) {
        View mItemOneView;
        View mItemSectionView;

        switch (viewType) {
            case 1:
                mItemSectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.thread_bookmark_section, parent, false);
                return new ThreadSummaryHolder(mItemSectionView, listener);
            default:
                mItemOneView = LayoutInflater.from(parent.getContext()).inflate(R.layout.thread_bookmark, parent, false);
                return new ThreadSummaryHolder(mItemOneView, listener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((ThreadSummaryHolder) viewHolder, position);
    }

    public void bindHolder(ThreadSummaryHolder threadSummaryHolder, int position) {
        ThreadBookmark thread = sortedList.get(position);
        String title = thread.getSubject();
        String commentText = thread.getComment();
        Long threadId = thread.getThreadNo();
        // The title falls back from the subject to the comment and then to the thread number, so a
        // bookmark with neither text shows its number, for example 123456.
        if (!MediaUtils.isNotEmpty(title)) {
            if (MediaUtils.isNotEmpty(commentText)) {
                title = commentText;
            } else {
                title = String.valueOf(threadId);
            }
        }
        threadSummaryHolder.subjectText.setText(GeneralUtils.fromHtmlCompat(title));

        // Archived is checked first, so a thread flagged both archived and deleted shows the
        // archived label. Either status hides the stats line and shows the status text instead.
        if (thread.getArchived() == 1) {
            threadSummaryHolder.boardText.setVisibility(View.GONE);
            threadSummaryHolder.postStatusText.setVisibility(View.VISIBLE);
            threadSummaryHolder.postStatusText.setText(threadSummaryHolder.postStatusText.getContext().getString(R.string.archived));
        } else if (thread.getDeleted() == 1) {
            threadSummaryHolder.boardText.setVisibility(View.GONE);
            threadSummaryHolder.postStatusText.setVisibility(View.VISIBLE);
            threadSummaryHolder.postStatusText.setText(threadSummaryHolder.postStatusText.getContext().getString(R.string.four_zero_four));
        } else {
            String postStatsLg;
            // The stats format depends on two tests. A non-zero local id selects the variants that
            // also take it, and zero images selects the variants without an image count. For
            // example, 12 replies, 0 images and local id 0 uses post_stats_no_images with 12.
            if (thread.getLocalId() != 0) {
                if (thread.getImages() == 0) {
                    postStatsLg = threadSummaryHolder.boardText.getContext().getResources().getString(R.string.post_stats_r_yr, thread.getReplies(),
                            thread.getLocalId());
                } else {
                    postStatsLg = threadSummaryHolder.boardText.getContext().getResources().getString(R.string.post_stats_all, thread.getReplies(),
                            thread.getImages(), thread.getLocalId());
                }
            } else {
                if (thread.getImages() == 0) {
                    postStatsLg = threadSummaryHolder.boardText.getContext().getResources().getString(R.string.post_stats_no_images, thread.getReplies());
                } else {
                    postStatsLg = threadSummaryHolder.boardText.getContext().getResources().getString(R.string.post_stats_replies_images, thread.getReplies(),
                            thread.getImages());
                }
            }
            threadSummaryHolder.boardText.setText(postStatsLg);
            // Both visibilities are reset because a recycled holder may still show the status of a
            // previous row.
            threadSummaryHolder.postStatusText.setVisibility(View.GONE);
            threadSummaryHolder.boardText.setVisibility(View.VISIBLE);
        }
        // For the same recycling reason, the badge is hidden explicitly when there are no new
        // replies.
        if (thread.getNewReplies() > 0) {
            threadSummaryHolder.newPostCountText.setText(String.valueOf(thread.getNewReplies()));
            threadSummaryHolder.newPostCountText.setVisibility(View.VISIBLE);
        } else {
            threadSummaryHolder.newPostCountText.setVisibility(View.GONE);
        }
        // This view is null for holders whose layout lacks the heading, so those rows skip it.
        if (threadSummaryHolder.boardSectionText != null) {
            String boardSectionTitle = threadSummaryHolder.boardSectionText.getContext().getString(R.string.board, thread.getBoard());
            threadSummaryHolder.boardSectionText.setText(boardSectionTitle);
        }
        if (threadSummaryHolder.thumbnailView != null) {
            // The URL comes from the ApiRegistry singleton, built from board, file time and
            // extension. Bookmarks without image or video media hide the view.
            if (MediaUtils.isImageOrVideo(thread.getFileExt())) {
                threadSummaryHolder.thumbnailView.setImageURI(Uri.parse(ApiRegistry.getInstance().buildThumbnailUrl(thread.getBoard(),
                        thread.getFileTime(), thread.getFileExt())));
                threadSummaryHolder.thumbnailView.setVisibility(View.VISIBLE);
            } else {
                threadSummaryHolder.thumbnailView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for the first row and for any row whose board differs from the row above, and
        // 0 otherwise. For example, boards a, a, g give 1, 0, 1; this relies on compare keeping
        // each board's threads together.
        return position == 0 || !(sortedList.get(position - 1).getBoard()).
                equals(sortedList.get(position).getBoard()) ? 1 : 0;
    }

    /**
     * Callers add, update and remove bookmarks through this list, and the callback issues the
     * adapter notifications for them.
     */
    public SortedList<ThreadBookmark> getSortedList() {
        return sortedList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
