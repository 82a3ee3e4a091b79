/*
 * Spaces RecyclerView items by adding dividerHeight pixels below each one, optionally none under
 * the first or last adapter item. When built with a drawable resource, it also paints that
 * drawable across the list width just beneath each visible child. The gap and the painted height
 * are independent: the gap comes from the spacing argument, and the stroke comes from the
 * drawable's intrinsic height.
 */
package melrorix.chanburauza.utilities.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import melrorix.chanburauza.utilities.GeneralUtils;

/**
 * Add spacing between items
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int dividerHeight;
    private boolean skipFirst;
    private boolean skipLast;

    public DividerDecoration(Context context, int spacing, boolean skipFirst, boolean skipLast) {
        this.dividerHeight = GeneralUtils.getDimensionPixelSize(context.getResources(), spacing);
        this.skipFirst = skipFirst;
        this.skipLast = skipLast;
        this.divider = null;
    }

    public DividerDecoration(Context context, int spacing, boolean skipFirst, boolean skipLast, int resId) {
        this(context, spacing, skipFirst, skipLast);
        // Must follow the chained constructor, which sets divider to null; without a drawable,
        // onDrawOver only runs the default drawing.
        this.divider = ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        // -1: the view has no position
        if (position == -1) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        boolean isFirstItem = position == 0;
        // The last-item check uses the adapter's full count, so the bottom gap is dropped only for
        // the final item in the data, not for the last one on screen.
        boolean isLastItem = position == parent.getAdapter().getItemCount() - 1;

        outRect.bottom = dividerHeight;

        // first element, last element
        if (isFirstItem && skipFirst || isLastItem && skipLast)
            outRect.bottom = 0;

    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider != null) {
            int childCount = parent.getChildCount();
            // Dropping the highest child index leaves the last attached view, whatever its adapter
            // position, without a stroke.
            if (skipLast) childCount--;
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        } else {
            super.onDrawOver(canvas, parent, state);
        }
    }
}
