/*
 * Backs a three-tab ViewPager whose pages are the boards list, the bookmarks and the thread
 * history, each created by index and titled from string resources. As a FragmentPagerAdapter it
 * keeps those fragments attached instead of destroying them when off screen. Its getItemPosition
 * hook lets a data-set refresh reach any page that implements Trigger.
 */
package melrorix.chanburauza.ui.pager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import melrorix.chanburauza.R;
import melrorix.chanburauza.fragments.BookmarksFragment;
import melrorix.chanburauza.fragments.BoardsFragment;
import melrorix.chanburauza.fragments.ThreadHistoryFragment;
import melrorix.chanburauza.utilities.e.Trigger;

public class NavigationPagerAdapter extends FragmentPagerAdapter {

    Context context;

    public NavigationPagerAdapter(FragmentManager fm, Context c) {
        super(fm);
        context = c;
    }

    @Override
    public int getItemPosition(Object object) {
        // ViewPager calls this for each live page on notifyDataSetChanged. The inherited result
        // keeps every page in place, so a Trigger page is notified without being recreated.
        if (object instanceof Trigger) {
            ((Trigger) object).onTriggered();
        }
        return super.getItemPosition(object);
    }

    @Override
    public Fragment getItem(int i) {
        switch(i) {
            case 0:
                return BoardsFragment.newInstance();
            case 1:
                return BookmarksFragment.newInstance();
            case 2:
                return ThreadHistoryFragment.newInstance();
            // The pager never asks for this position, because getCount limits positions to 0, 1
            // and 2.
            default:
                return BoardsFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String output;
        switch(position){
            case 0:
                output = context.getString(R.string.navigation_boards);
                break;
            case 1:
                output = context.getString(R.string.bookmarks);
                break;
            case 2:
                output = context.getString(R.string.navigation_history);
                break;
            default:
                output = context.getString(R.string.navigation_boards);
                break;
        }
        return output;
    }
}
