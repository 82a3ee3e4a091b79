package melrorix.chanburauza.utilities.comparators;

import melrorix.chanburauza.model.Post;

/**
 * Comparator for the thread's reply count, ties broken by the post time
 */
public class ByDeletedRepliesComparator extends SortComparator {

    public ByDeletedRepliesComparator(Order order) {
        super(order);
    }

    public int compareTracks(Post lhs, Post rhs) {
        // rhs before lhs puts the most replies first unless ASCENDING.
        int result = Integer.compare(rhs.getReplyCount(), lhs.getReplyCount());
        if (order == Order.ASCENDING) {
            if (result > 0) result = -1;
            else if (result < 0) result = 1;
        }
        // Ties always fall back to older post time first, regardless of order.
        return result == 0 ? Long.compare(lhs.getTime(), rhs.getTime()) : result;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareTracks((Post) lhs, (Post) rhs);
    }

}
