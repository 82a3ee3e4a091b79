/*
 * Puts the same inset on all four sides of every RecyclerView item, so neighbouring items sit
 * twice that far apart; for example, spacing 8 yields a 16-pixel gap.
 */
package melrorix.chanburauza.utilities.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import melrorix.chanburauza.utilities.GeneralUtils;

/**
 * Add spacing between items
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    public SpacingDecoration(Context context, int spacingResource) {
        // Resolves the resource through GeneralUtils and delegates to the pixel constructor.
        this(GeneralUtils.getDimensionPixelSize(context.getResources(), spacingResource));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.set(spacing, spacing, spacing, spacing);
    }

}
