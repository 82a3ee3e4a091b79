/*
 * Orders posts by getTime, newest first unless order is ASCENDING, where the sign is flipped to
 * give oldest first; equal times return 0, and compare casts both arguments to Post.
 */
package melrorix.chanburauza.utilities.comparators;

import melrorix.chanburauza.model.Post;

/**
 * Comparator for the post time
 */
public class ByIdComparator extends SortComparator {

    public ByIdComparator(Order order) {
        super(order);
    }

    public int compareTracks(Post lhs, Post rhs) {
        int result = Long.compare(rhs.getTime(), lhs.getTime());
        if (order == Order.ASCENDING) {
            if (result > 0) result = -1;
            else if (result < 0) result = 1;
        }
        return result;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareTracks((Post) lhs, (Post) rhs);
    }

}
