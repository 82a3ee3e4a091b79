package melrorix.chanburauza.utilities.transformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades pages as they slide: a page is fully opaque in the middle and fades out toward either
 * edge.
 */
public class PagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // position is -1 for the page just left of the screen, 0 on screen, 1 just right of it.
        if (position <= -1.0F || position >= 1.0F) {
            page.setAlpha(0.0F);
        } else {
            page.setAlpha(1.0F - Math.abs(position));
        }
    }
}
