package melrorix.chanburauza.ui.thread;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import melrorix.chanburauza.R;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.comparators.SortComparator;
import melrorix.chanburauza.utilities.comparators.UnsortedComparator;
import melrorix.chanburauza.viewholders.PostHolder;
import melrorix.chanburauza.viewholders.PostTaglineHolder;
import melrorix.chanburauza.viewholders.SimpleTaglineHolder;
import melrorix.chanburauza.viewholders.SquareSimpleHolder;
import melrorix.chanburauza.viewholders.SquareTaglineHolder;

/**
 * Posts of a catalog or a thread, kept in a SortedList ordered by the comparator. The listener
 * picks each row's view type through getSpanCount(position): catalog 3 staggered grid, 4 list,
 * 5 grid, 6 gallery, 7 staggered gallery; thread 8 thumbnail, 9 full image, 10 gallery, 11 text;
 * 12 an extra file of a post. Any other value gets the thread thumbnail row.
 */
public class PostAdapter extends RecyclerView.Adapter<PostHolder> {

    private PostHolder.PostListener listener;
    private SortComparator comparator;
    private final SortedList<Post> sortedList;
    // Post numbers, so a highlight follows its post when the list changes.
    private final Set<Long> highlighted = new HashSet<>();

    /**
     * A null comparator falls back to UnsortedComparator, which answers -1 for every pair: a batch
     * given to setPosts then comes out reversed, and a single add goes to the end.
     */
    public PostAdapter(PostHolder.PostListener listener, SortComparator comparator) {
        this.listener = listener;
        this.comparator = comparator != null ? comparator : new UnsortedComparator(null);
        sortedList = new SortedList<>(Post.class, new SortedListAdapterCallback<Post>(this) {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(Post o1, Post o2) {
                return PostAdapter.this.comparator.compare(o1, o2);
            }

            // Posts are the same item when their numbers match (Post.equals).
            @Override
            public boolean areItemsTheSame(Post item1, Post item2) {
                return item1.equals(item2);
            }

            // A post put back as the same object needs no rebind; a reloaded copy is rebound.
            @Override
            public boolean areContentsTheSame(Post oldItem, Post newItem) {
                return oldItem == newItem;
            }
        });
    }

    public SortedList<Post> getSortedList() {
        return sortedList;
    }

    public SortedList<Post> getPostList() {
        return getSortedList();
    }

    public SortedList<Post> getPosts() {
        return getSortedList();
    }

    /**
     * Adds the posts in comparator order. With replace the adapter's posts are dropped first;
     * without it a post already there is updated in place.
     */
    public void setPosts(List<Post> posts, boolean replace) {
        sortedList.beginBatchedUpdates();
        if (replace) {
            sortedList.clear();
        }
        sortedList.addAll(posts);
        sortedList.endBatchedUpdates();
    }

    public void setItems(List<Post> posts, boolean replace) {
        setPosts(posts, replace);
    }

    public void clear() {
        sortedList.clear();
    }

    // The view types come from the listener, so every row is rebound with the new one.
    public void setListener(PostHolder.PostListener listener) {
        this.listener = listener;
        notifyDataSetChanged();
    }

    public void setPostListener(PostHolder.PostListener listener) {
        setListener(listener);
    }

    /**
     * The posts are taken out and put back, so they stand in the new comparator's order.
     */
    public void setComparator(SortComparator comparator) {
        this.comparator = comparator != null ? comparator : new UnsortedComparator(null);
        List<Post> posts = new ArrayList<>();
        for (int i = 0; i < sortedList.size(); i++) {
            posts.add(sortedList.get(i));
        }
        setPosts(posts, true);
    }

    // The position of the post with this number, or -1.
    public int findPosition(Long postNo) {
        for (int i = 0; i < sortedList.size(); i++) {
            if (sortedList.get(i).getPostNo().equals(postNo)) {
                return i;
            }
        }
        return -1;
    }

    // Positions out of range, e.g. -1 for a post not found, are ignored.
    public void highlight(int position) {
        if (position >= 0 && position < sortedList.size()) {
            highlighted.add(sortedList.get(position).getPostNo());
            notifyItemChanged(position);
        }
    }

    public void unhighlight(int position) {
        if (position >= 0 && position < sortedList.size()) {
            highlighted.remove(sortedList.get(position).getPostNo());
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return listener.getSpanCount(position);
    }

    @Override
    public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 3:
                return new PostTaglineHolder(inflater.inflate(R.layout.item_post_grid, parent, false), listener);
            case 4:
                return new SimpleTaglineHolder(inflater.inflate(R.layout.item_post_list, parent, false), listener);
            case 5:
                return new SquareTaglineHolder(inflater.inflate(R.layout.item_post_grid, parent, false), listener);
            case 6:
            case 10:
                return new SquareSimpleHolder(inflater.inflate(R.layout.item_post_gallery, parent, false), listener);
            case 7:
                // Thumbnail only, at the file's own aspect ratio.
                return new PostTaglineHolder(inflater.inflate(R.layout.item_post_gallery, parent, false), listener);
            case 9:
                return new PostHolder(inflater.inflate(R.layout.item_post_full, parent, false), listener);
            case 11:
                return new PostHolder(inflater.inflate(R.layout.item_post_text, parent, false), listener);
            case 12:
                return new SquareSimpleHolder(inflater.inflate(R.layout.item_post_extra_file, parent, false), listener);
            default:
                return new PostHolder(inflater.inflate(R.layout.item_post_thumbnail, parent, false), listener);
        }
    }

    @Override
    public void onBindViewHolder(PostHolder holder, int position) {
        Post post = sortedList.get(position);
        holder.bind(post);
        View root = holder.rootView;
        if (highlighted.contains(post.getPostNo())) {
            root.setBackgroundColor(ContextCompat.getColor(root.getContext(), R.color.post_highlight));
        } else {
            root.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
