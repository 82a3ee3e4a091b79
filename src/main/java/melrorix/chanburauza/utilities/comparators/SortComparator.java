/*
 * Base for post comparators; the public order field is read on every comparison, so changing it
 * redirects later sorts.
 */
package melrorix.chanburauza.utilities.comparators;

import java.util.Comparator;

/**
 * Base class for a sort comparator
 */
public abstract class SortComparator<T> implements Comparator<T> {

    public enum Order {
        ASCENDING, DESCENDING
    }

    public Order order;

    public SortComparator(Order order) {
        this.order = order;
    }
}
