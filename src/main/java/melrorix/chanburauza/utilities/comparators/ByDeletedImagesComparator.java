package melrorix.chanburauza.utilities.comparators;

import melrorix.chanburauza.model.Post;

/**
 * Comparator for the thread's image count
 */
public class ByDeletedImagesComparator extends SortComparator {

    public ByDeletedImagesComparator(Order order) {
        super(order);
    }

    public int compareTracks(Post lhs, Post rhs) {
        // rhs before lhs puts the most images first unless ASCENDING.
        int result = Long.compare(rhs.getImageCount(), lhs.getImageCount());
        if (order == Order.ASCENDING) {
            if (result > 0) result = -1;
            else if (result < 0) result = 1;
        }
        return result;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Non-Post arguments throw ClassCastException.
        return compareTracks((Post) lhs, (Post) rhs);
    }

}
