/*
 * Shows a swipeable pager of boards built from the board list in the launching intent, starting on
 * the board passed alongside it, with bookmarks and thread history in the two side drawers.
 * currentBoard follows the visible page, and both the floating post button and thread opening read
 * it. Choosing a post first records it to thread history through a service, when that preference
 * is on, and then opens ThreadActivity. Sort and content-view choices are pushed to every attached
 * BoardFragment so all pages stay consistent.
 */
package melrorix.chanburauza.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.settings.ThreadBookmarkSettingsActivity;
import melrorix.chanburauza.activities.settings.ThreadHistorySettingsActivity;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.fragments.BoardFragment;
import melrorix.chanburauza.fragments.BookmarksFragment;
import melrorix.chanburauza.fragments.ThreadHistoryFragment;
import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Draft;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.services.ThreadHistoryCreateService;
import melrorix.chanburauza.ui.pager.BoardPagerAdapter;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.transformers.ViewPagerTransformer;

public class BoardsActivity extends BasePostActivity implements BoardFragment.OnBoardActionListener, ThreadHistoryFragment.Listener
{
	private BoardPagerAdapter boardsAdapter;
	private ViewPager         viewPager;
	private List<Board>       boards;

	private Board currentBoard;
	protected FloatingActionButton fab;
	private DrawerLayout drawerLayout;
	private AppBarLayout appBarLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		// The floating button is visible only while the app bar is fully expanded (offset 0) and
		// hides as soon as the bar scrolls by any amount.
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
		{
			@Override
			public void onOffsetChanged(AppBarLayout layout, int verticalOffset)
			{
				if (verticalOffset == 0) fab.show();
				else  fab.hide();
			}
		});


		NavigationView left = (NavigationView)findViewById(R.id.navigation_left);
		left.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
		{
			@Override
			public boolean onNavigationItemSelected(MenuItem item)
			{
				switch (item.getItemId())
				{
					case R.id.history_settings:
						Intent intent1 = new Intent(BoardsActivity.this, ThreadHistorySettingsActivity.class);
						startActivity(intent1);
						return true;
				}
				return false;
			}
		});
		NavigationView right = (NavigationView)findViewById(R.id.navigation_right);
		right.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
		{
			@Override
			public boolean onNavigationItemSelected(MenuItem item)
			{
				switch (item.getItemId())
				{
					case R.id.bookmark_settings:
						Intent intent1 = new Intent(BoardsActivity.this, ThreadBookmarkSettingsActivity.class);
						startActivity(intent1);
						return true;
				}
				return false;
			}
		});
		// The drawer fragments are added only on a fresh start; after recreation the fragment
		// manager restores them, and replacing again would discard those restored instances.
		if (savedInstanceState == null)
		{
			BookmarksFragment bookmarksFragment = BookmarksFragment.newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_bookmarks, bookmarksFragment, "ThreadBookmarksFragment").commit();
			ThreadHistoryFragment historyFragment = ThreadHistoryFragment.newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_history, historyFragment, "ThreadHistoryFragment").commit();
		}
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// The post activity class is looked up from the registry by the current base URL,
				// and request code 2 is sent both as an extra and as the result request code; the
				// board code comes from whichever page is showing.
				final Intent postIntent = new Intent(BoardsActivity.this, ApiRegistry.getPostActivity(ApiRegistry.getInstance().getBaseUrl()));
				postIntent.putExtra("exampledev.chanburauza.extra.Board.BOARD", currentBoard.getCode());
				postIntent.putExtra("chanburauza.intent.extra.EXTRA_REQUEST_CODE", 2);
				BoardsActivity.this.startActivityForResult(postIntent, 2);
			}
		});

		// Both extras are required: a missing list or board makes the loop or title code below
		// throw.
		boards = getIntent().getParcelableArrayListExtra("quietfox.chanburauza.extra.Parcelable.Board.List");
		currentBoard = getIntent().getParcelableExtra("quietfox.chanburauza.extra.Parcelable.Board");

		boardsAdapter = new BoardPagerAdapter(getSupportFragmentManager(), boards);

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(boardsAdapter);

		// Boards are matched by code because the current board is a separately parcelled instance;
		// if no code matches, the pager stays on page 0 while currentBoard still holds the passed
		// board.
		for (int i = 0; i < boards.size(); i++)
		{
			if (boards.get(i).getCode().equals(currentBoard.getCode()))
			{
				viewPager.setCurrentItem(i);
				break;
			}
		}

		// This listener is added after the initial setCurrentItem, so it does not set the first
		// title; that is done at the end of onCreate.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				currentBoard = boards.get(position);
				actionBar.setTitle(boardsAdapter.getPageTitle(position));
			}
		});

		viewPager.setPageTransformer(true, new ViewPagerTransformer());

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

		// Tabs appear only for more than one board; a single-board list, such as the one a deep
		// link builds, hides the tab strip.
		if (boards.size() > 1)
		{
			if (tabLayout != null)
			{
				tabLayout.setupWithViewPager(viewPager);
				// Each tab's text is set from the adapter's page title, index for index with the
				// boards list.
				for (int i = 0; i < boards.size(); i++)
				{
					TabLayout.Tab tab = tabLayout.getTabAt(i);
					assert tab != null;
					tab.setText(boardsAdapter.getPageTitle(i));
				}
			}
		}
		else tabLayout.setVisibility(View.GONE);

		// The title goes through fromHtmlCompat so HTML markup or entities in the board title are
		// rendered rather than shown raw.
		actionBar.setTitle(GeneralUtils.fromHtmlCompat(currentBoard.getTitle()));
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_boards;
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes whichever drawer is open; only with both drawers closed does it leave
		// the activity.
		if (drawerLayout.isDrawerOpen(Gravity.START) || drawerLayout.isDrawerOpen(Gravity.END))
		{
			drawerLayout.closeDrawers();
		}
		else super.onBackPressed();
	}

	@Override
	public void onSortSelected(MenuItem item)
	{
		int orderId = item.getItemId();
		// Every BoardFragment the fragment manager holds gets the new order, including pages the
		// pager keeps off screen, so swiping shows the same sort everywhere.
		for (Fragment current : getSupportFragmentManager().getFragments())
		{
			if (current != null && current instanceof BoardFragment)
			{
				((BoardFragment) current).setSortOrder(orderId, true);
			}
		}
	}

	@Override
	public void onContentViewSelected(int contentId)
	{
		// As with sorting, the content view choice is applied to every attached BoardFragment.
		for (Fragment current : getSupportFragmentManager().getFragments())
		{
			if (current != null && current instanceof BoardFragment)
			{
				((BoardFragment) current).setContentView(contentId);
			}
		}
	}

	@Override
	public void onPostSelected(Post post)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// History recording defaults to on when the preference has never been set; the thread
		// opens whether or not it is recorded.
		if (prefs.getBoolean("thread_history", true))
		{
			Intent intent = new Intent(this, ThreadHistoryCreateService.class);
			// Only these fields go into the history record, the file extension as the tag; the
			// service receives nothing else about the post.
			Draft threadHistory = new Draft();
			threadHistory.setFileTime(post.getFileTime());
			threadHistory.setSubject(post.getSubject());
			threadHistory.setTime(post.getTime());
			threadHistory.setBoard(post.getBoardName());
			threadHistory.setThreadNo(post.getPostNo());
			threadHistory.setComment(post.getComment());
			threadHistory.setFileExt(post.getFileExt());
			intent.putExtra("exampledev.chanburauza.extra.Parcelable.ThreadHistory", threadHistory);
			startService(intent);
		}
		// ThreadActivity gets the full selected post together with the board of the current page.
		Intent intent = new Intent(this, ThreadActivity.class);
		intent.putExtra("example.chanburauza.extra.Parcelable.Post", post);
		intent.putExtra("example.chanburauza.extra.Parcelable.Board", currentBoard);
		BoardsActivity.this.startActivity(intent);
	}

	@Override
	public void onThreadSelected(Draft thread)
	{
		// A history entry holds no full post, so a minimal Post and Board are rebuilt from it;
		// only the thread number and board code identify the thread to ThreadActivity.
		Post p = new Post();
		p.setPostNo(thread.getThreadNo());
		p.setFileName(thread.getComment());
		p.setName(thread.getBoard());
		Board b = new Board();
		b.setCode(thread.getBoard());

		Intent intent = new Intent(BoardsActivity.this, ThreadActivity.class);
		intent.putExtra("example.chanburauza.extra.Parcelable.Post", p);
		intent.putExtra("example.chanburauza.extra.Parcelable.Board", b);

		BoardsActivity.this.startActivity(intent);
	}
}
