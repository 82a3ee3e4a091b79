/*
 * Comparator whose compareTracks ignores both posts and the order field and returns -1 for every
 * pair; compare casts its arguments to Post first.
 */
package melrorix.chanburauza.utilities.comparators;

import melrorix.chanburauza.model.Post;

/**
 * Dummy comparator.
 */
public class UnsortedComparator extends SortComparator {

    public UnsortedComparator(Order order) {
        super(order);
    }

    public int compareTracks(Post lhs, Post rhs) {
        return -1;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareTracks((Post) lhs, (Post) rhs);
    }

}
