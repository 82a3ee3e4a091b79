/*
 * Grid layout manager that picks its column count again on each layout pass from the current
 * width. It starts with two columns. If the column width resource gives a positive pixel size, it
 * uses as many columns as fit in the width. Otherwise it uses four columns above 1440 pixels wide
 * and two at or below that.
 */
package melrorix.chanburauza.utilities.layoutmanagers;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import melrorix.chanburauza.utilities.GeneralUtils;

public class DynamicGridLayoutManager extends GridLayoutManager {

    private int x = 0;

    public DynamicGridLayoutManager(Context context, int columnWidthResId) {
        super(context, 2);
        x = GeneralUtils.getDimensionPixelSize(context.getResources(), columnWidthResId);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (x > 0) {
            int spanCount = getWidth() / x;

            // Example: a width of 1080 with 300-pixel columns gives 3 columns, while a count of 1
            // or 0 is ignored and the previous count is kept.
            if (spanCount > 1 && spanCount != getSpanCount()) {
                setSpanCount(spanCount);
            }
        } else {
            if (getWidth() > 1440) {
                setSpanCount(4);
            } else {
                setSpanCount(2);
            }
        }
        // Finally, when span count is set, we must call super
        super.onLayoutChildren(recycler, state);
    }
}
