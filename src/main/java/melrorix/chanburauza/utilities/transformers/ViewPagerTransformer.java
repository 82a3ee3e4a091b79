package melrorix.chanburauza.utilities.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Zoom-out page change: pages shrink a little and fade as they move away from the centre.
 */
public class ViewPagerTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.9F;
    private static final float MIN_ALPHA = 0.5F;

    @Override
    public void transformPage(View page, float position) {
        // position is -1 for the page just left of the screen, 0 on screen, 1 just right of it.
        if (position <= -1.0F || position >= 1.0F) {
            page.setAlpha(0.0F);
        } else {
            float offset = Math.abs(position);
            float scale = 1.0F - (1.0F - MIN_SCALE) * offset;
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(1.0F - (1.0F - MIN_ALPHA) * offset);
        }
    }
}
