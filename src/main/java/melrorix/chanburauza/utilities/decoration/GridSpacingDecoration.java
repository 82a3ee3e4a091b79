/*
 * Spaces a grid RecyclerView so that every column gap and row gap equals the same pixel amount.
 * getItemOffsets reads the span count from the attached GridLayoutManager on each call, derives
 * the item's column from its adapter position, and splits the gap between neighbours.
 * setLayoutManager swaps the manager that supplies that count.
 */
package melrorix.chanburauza.utilities.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import melrorix.chanburauza.utilities.GeneralUtils;

/**
 * Add spacing between items
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int spanCount;
    private int spacing;
    private GridLayoutManager layoutManager;

    public GridSpacingDecoration(Context context, GridLayoutManager layoutManager, int spacing) {
        this.layoutManager = layoutManager;
        // The int argument is resolved through GeneralUtils with the context's resources, and the
        // result serves as the pixel gap.
        this.spacing = GeneralUtils.getDimensionPixelSize(context.getResources(), spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        // -1: the view has no position
        if (position == -1) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        int spanCount = this.spanCount;
        if (layoutManager != null)
            spanCount = layoutManager.getSpanCount();
        // Every position is treated as filling exactly one span, so the column is simply the
        // remainder.
        int column = position % spanCount;

        outRect.left = spacing * column / spanCount;
        // Each item takes spacing*column/spanCount on its left and the rest of its share on its
        // right, so adjacent right and left insets add up to spacing. With spacing 12 and 3 spans,
        // column 0 gets 0 and 8, column 1 gets 4 and 4, and column 2 gets 8 and 0, leaving 12
        // between columns and none at the outer edges.
        outRect.right = spacing - (column + 1) * spacing / spanCount;
        // Positions below spanCount form the first row, which keeps a top inset of 0; every later
        // row is pushed down by spacing.
        if (position >= spanCount) {
            outRect.top = spacing;
        }
    }

    /**
     * Later getItemOffsets calls take their span count from this manager.
     */
    public void setLayoutManager(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider != null) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // draw below divider
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);

                // draw above divider
                top = child.getTop() - params.topMargin - divider.getIntrinsicHeight();
                bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);

                top = parent.getPaddingTop();
                bottom = parent.getHeight() - parent.getPaddingBottom();

                // draw right divider
                left = child.getRight() + params.rightMargin;
                right = left + divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);

                // draw left divider
                left = child.getLeft() - params.rightMargin - divider.getIntrinsicWidth();
                right = left + divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        } else {
            super.onDrawOver(canvas, parent, state);
        }
    }
}
