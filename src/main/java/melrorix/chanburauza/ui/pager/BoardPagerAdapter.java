/*
 * Builds one ViewPager page per Board in the supplied list. Each page is a BoardFragment made from
 * that board, and its tab title is the board's title passed through GeneralUtils.fromHtmlCompat.
 */
package melrorix.chanburauza.ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import melrorix.chanburauza.fragments.BoardFragment;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.utilities.GeneralUtils;

public class BoardPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference and read live by getCount and getItem, so any edit to it must be followed
     * by notifyDataSetChanged.
     */
    private final List<Board> items;

    public BoardPagerAdapter(FragmentManager fm, List<Board> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int i) {
        return BoardFragment.newInstance(items.get(i));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return GeneralUtils.fromHtmlCompat(items.get(position).getTitle());
    }
}
