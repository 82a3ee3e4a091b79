/*
 * Shows the files of posts taken from the shared PlaybackQueue in a full-screen pager, starting at
 * the position passed in the launching intent. currentPost follows the visible page, and the
 * action bar shows its file time with an "n / total" counter. Each page change sets a result
 * carrying that post's number for the caller. Menu actions work on the current post, except
 * download-all, which uses every queued post.
 */
package melrorix.chanburauza.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.fragments.ImageFragment;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.ui.pager.ThreadPagerAdapter;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.HackyViewPager;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.utilities.queue.PlaybackQueue;

public class FilePagerActivity extends BasePostActivity implements ImageFragment.ImageFragmentListener
{
	public static final int REQUEST_CODE = 1;
	public static int    resultCode = 1;
	private       ViewPager   pager;
	private List<Post> posts;
	private Post currentPost;
	private AppBarLayout appBarLayout;

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_file_pager;
	}

	@Override
	protected int getThemeId()
	{
		return R.style.AppTheme_Black_NoActionBar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appBarLayout = (AppBarLayout) findViewById(R.id.appbar);

		Intent intent = getIntent();

		posts = PlaybackQueue.getInstance().getTracks();

		int initial_position = intent.getIntExtra("chanburauza.intent.extra.POST_POSITION", 0);
		// The activity closes without building the pager when the queue is empty or MediaUtils
		// rejects the position; the return keeps posts.get from being reached with a bad index.
		if (posts.isEmpty() || !MediaUtils.isInRange(initial_position, posts.size()))
		{
			finish();
			return;
		}

		currentPost = posts.get(initial_position);

		// updatePageInfo reads currentPost, so currentPost has to be assigned first.
		updatePageInfo(initial_position);

		ThreadPagerAdapter adapter = new ThreadPagerAdapter(getSupportFragmentManager(), posts);

		pager = (HackyViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setCurrentItem(initial_position);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				currentPost = posts.get(position);
				updatePageInfo(position);

				Intent intent = new Intent();
				// The result is replaced on every swipe, so the caller receives the post number of
				// the last page shown; no result is set if the user never swipes.
				intent.putExtra("chanburauza.intent.extra.POST_POSITION", currentPost.getPostNo());
				setResult(resultCode, intent);
			}
		});
		pager.setPageMargin(GeneralUtils.getDimensionPixelSize(getResources(), R.dimen.view_pager_page_margin));
	}

	private void updatePageInfo(int index)
	{
		// For example index 0 with 12 posts gives the subtitle "1 / 12".
		actionBar.setSubtitle((index + 1) + " / " + posts.size());
		actionBar.setTitle(GeneralUtils.fromHtmlCompat(currentPost.getFileTime()));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_file_pager, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_download_files:
			{
				// Copies of all queued posts, made with thumbnails by Post.copyWithThumbs, are
				// handed to onListLoaded, and the item is still passed on to the superclass.
				List<Post> all = Post.copyWithThumbs(posts);
				onListLoaded(all);
				return super.onOptionsItemSelected(item);
			}
			case R.id.action_post_open_file_in_browser:
			case R.id.action_post_search_file:
			case R.id.action_post_share_file:
			case R.id.action_post_download_file:
			case R.id.action_post_file_info:
			{
				// Per-file actions go to the shared handler with the post of the visible page.
				handlePostAction(item.getItemId(), currentPost);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
