package melrorix.chanburauza.utilities.comparators;

import melrorix.chanburauza.model.Post;

/**
 * Comparator for the last reply time, ties broken by the post time
 */
public class ByLastVisitComparator extends SortComparator {

    public ByLastVisitComparator(Order order) {
        super(order);
    }

    public int compareTracks(Post lhs, Post rhs) {
        // rhs before lhs puts the latest reply first unless ASCENDING.
        int result = Long.compare(rhs.getLastReplyTime(), lhs.getLastReplyTime());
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
