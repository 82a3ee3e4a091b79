/*
 * Pages through a list of ThreadBookmark entries, building a ThreadFragment for each from its
 * board and thread number. It also records which fragment the ViewPager last made primary, so
 * callers can reach the visible thread through getCurrentFragment.
 */
package melrorix.chanburauza.ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.List;

import melrorix.chanburauza.fragments.ThreadFragment;
import melrorix.chanburauza.model.ThreadBookmark;

public class HistoryPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Null until setPrimaryItem has been called once.
     */
    private ThreadFragment currentFragment;
    private final List<ThreadBookmark> items;

    public HistoryPagerAdapter(FragmentManager fm, List<ThreadBookmark> items){
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        ThreadBookmark item = items.get(position);
        return ThreadFragment.newInstance(item.getBoard(), item.getThreadNo());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    // Remembers the fragment the pager currently shows
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (currentFragment != object) {
            // The cast holds because getItem only ever produces ThreadFragment instances.
            currentFragment = ((ThreadFragment) object);
        }
        // Calling super keeps FragmentStatePagerAdapter's own menu-visibility and
        // user-visible-hint handling for the primary fragment.
        super.setPrimaryItem(container, position, object);
    }

    public ThreadFragment getCurrentFragment() {
        return currentFragment;
    }
}
