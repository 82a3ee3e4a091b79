/*
 * Supplies one media page per Post. A VideoFragment is used when MediaUtils.isVideoFile accepts
 * the post's file extension, and an ImageFragment is used for every other extension.
 */
package melrorix.chanburauza.ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import melrorix.chanburauza.fragments.ImageFragment;
import melrorix.chanburauza.fragments.VideoFragment;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.MediaUtils;

public class ThreadPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Held by reference and read live by getCount and getItem, so any edit to it must be followed
     * by notifyDataSetChanged.
     */
    private final List<Post> items;

    public ThreadPagerAdapter(FragmentManager fm, List<Post> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int i) {
        if(MediaUtils.isVideoFile(items.get(i).getFileExt())) {
            return VideoFragment.newInstance(items.get(i));
        } else {
            return ImageFragment.newInstance(items.get(i));
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
