/*
 * Orders posts by the size of getReplies, largest first unless order is ASCENDING. Equal sizes
 * fall back to ascending getTime whatever the direction, so two posts with 5 replies each list the
 * older one first.
 */
package melrorix.chanburauza.utilities.comparators;

import melrorix.chanburauza.model.Post;

/**
 * Comparator for the amount of replies, ties broken by the post time
 */
public class BySizeComparator extends SortComparator {

    public BySizeComparator(Order order) {
        super(order);
    }

    public int compareTracks(Post lhs, Post rhs) {
        int result = Integer.compare(rhs.getReplies().size(), lhs.getReplies().size());
        if (order == Order.ASCENDING) {
            if (result > 0) result = -1;
            else if (result < 0) result = 1;
        }
        return result == 0 ? Long.compare(lhs.getTime(), rhs.getTime()) : result;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareTracks((Post) lhs, (Post) rhs);
    }

}
