/*
 * Gives post-showing screens a shared popup menu of post actions and a storage-permission flow for
 * downloading files. A tap on a post opens the menu through onItemClick, and the chosen item goes
 * to handlePostAction, which builds URLs through ApiRegistry and starts the browser, share,
 * download, reverse-search or file-info action. Single files go through downloadPost to
 * DownloadManager. A loaded list reaches onListLoaded, is confirmed in a dialog and is handed to
 * DownloadService. Both store their request in pendingDownloadPost or pendingPosts before checking
 * the permission, so onRequestPermissionsResult can rerun it once access is granted.
 */
package melrorix.chanburauza.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.fragments.BookmarksFragment;
import melrorix.chanburauza.fragments.ReverseImageSearchDialog;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.model.ThreadBookmark;
import melrorix.chanburauza.services.DownloadService;
import melrorix.chanburauza.utilities.GeneralUtils;
import melrorix.chanburauza.utilities.IntChecks;
import melrorix.chanburauza.utilities.MediaUtils;
import melrorix.chanburauza.utilities.e.ItemClickListener;
import melrorix.chanburauza.utilities.e.ListCallback;

public abstract class BasePostActivity extends ThemedActivity
		implements BookmarksFragment.Listener, ListCallback, ItemClickListener {

	protected Toolbar toolbar;
	protected ActionBar actionBar;
	/**
	 * Post whose single download waits on the storage permission; it is set on every downloadPost
	 * call so that a grant under request code 1 can retry it.
	 */
	private Post pendingDownloadPost;
	/**
	 * List waiting on the storage permission for a bulk download; onRequestPermissionsResult
	 * replays it under request code 2.
	 */
	private List<Post> pendingPosts;

	/**
	 * Runs the action for one popup menu item id against one post; ids outside the switch do
	 * nothing. Sharing, opening the file, reverse search and downloading all build the file URL
	 * from board name, file time and file extension.
	 */
	protected void handlePostAction(int itemId, Post post) {
		switch (itemId) {
			case R.id.action_post_open_in_browser:
				// An opener passes its number as the first id. Otherwise its resto takes that
				// slot and the post number moves to the second argument.
				Uri url = Post.isOpener(post) ?
						ApiRegistry.getInstance().getImageUri(post.getBoardName(), String.valueOf(post.getPostNo()), null)
						: ApiRegistry.getInstance().getImageUri(post.getBoardName(), String.valueOf(post.getResto()), String.valueOf(post.getPostNo()));
				Intent pintent = new Intent(Intent.ACTION_VIEW, url);
				startActivity(pintent);
				break;
			case R.id.action_post_share_file:
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// Falls back to the post number when there is no subject, so the share subject is
				// never null.
				String subject = post.getSubject() != null ? post.getSubject() : String.valueOf(post.getPostNo());
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				shareIntent.putExtra(Intent.EXTRA_TEXT, ApiRegistry.getInstance().buildFileUrl(post.getBoardName(), post.getFileTime(), post.getFileExt()));
				startActivity(Intent.createChooser(shareIntent, null));
				break;
			case R.id.action_post_open_file_in_browser:
				Uri browseFileUrl = Uri.parse(ApiRegistry.getInstance().buildFileUrl(post.getBoardName(), post.getFileTime(), post.getFileExt()));
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, browseFileUrl);
				startActivity(browserIntent);
				break;
			case R.id.action_post_download_file:
				downloadPost(post);
				break;
			case R.id.action_post_search_file:
				// Image files are searched by their full file URL. Other files that pass
				// isImageOrVideo are searched by their thumbnail URL, and any other file does
				// nothing.
				if (MediaUtils.isImageFile(post.getFileExt())) {
					ReverseImageSearchDialog.newInstance(ApiRegistry.getInstance()
							.buildFileUrl(post.getBoardName(), post.getFileTime(), post.getFileExt())).show(getSupportFragmentManager(), null);
				} else if (MediaUtils.isImageOrVideo(post.getFileExt())) {
					ReverseImageSearchDialog.newInstance(ApiRegistry.getInstance()
							.buildThumbnailUrl(post.getBoardName(), post.getFileTime(), post.getFileExt())).show(getSupportFragmentManager(), null);
				}
				break;
			case R.id.action_post_file_info:
				AlertDialog.Builder infoBuilder = new AlertDialog.Builder(BasePostActivity.this);
				infoBuilder.setTitle(GeneralUtils.fromHtmlCompat(post.getFileName()));
				// The rows are file size, width by height, and extension. With a null item
				// listener they are for display only.
				infoBuilder.setItems(new CharSequence[]{
						Formatter.formatFileSize(BasePostActivity.this, post.getFileSize()),
						getString(R.string.post_file_dimen, post.getWidth(), post.getHeight()),
						post.getFileExt()}
				, null);
				infoBuilder.setPositiveButton(getString(android.R.string.ok), null);
				infoBuilder.create().show();
				break;
		}
	}

	@Override
	public void onItemClick(View v, Post post) {
		// Taps always get the default menu, because 0 selects menu_popup_post_options.
		showPostMenu(v, post, 0);
	}

	/**
	 * overridePopupMenu is a menu resource id, and 0 means the default menu. Any menu used must
	 * contain both the download and search items, because the results of findItem are used without
	 * a null check. A null anchor shows nothing.
	 */
	private void showPostMenu(View anchor, final Post post, int overridePopupMenu) {
		PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemID = item.getItemId();
				handlePostAction(itemID, post);
				return true;
			}
		};
		if (anchor != null) {
			PopupMenu popup = new PopupMenu(this, anchor, Gravity.END);
			popup.getMenuInflater().inflate(overridePopupMenu == 0 ? R.menu.menu_popup_post_options : overridePopupMenu, popup.getMenu());
			// Download is offered only for media files and reverse search only for images or
			// videos, which handlePostAction then splits between the full file and the thumbnail.
			popup.getMenu().findItem(R.id.action_post_download_file).setVisible(MediaUtils.isMediaFile(post.getFileExt()));
			popup.getMenu().findItem(R.id.action_post_search_file).setVisible(MediaUtils.isImageOrVideo(post.getFileExt()));
			popup.setOnMenuItemClickListener(menuItemListener);
			popup.show();
		}
	}

	public void showToast(String message, int duration) {
		Toast.makeText(getApplicationContext(), message, duration).show();
	}

	@Override
	public void onListLoaded(final List<Post> posts) {
		// Stored before the permission check so that a later grant can replay this exact list.
		pendingPosts = posts;
		// checkSelfPermission returns PERMISSION_GRANTED, which is 0, when writing is allowed.
		// Otherwise the permission is requested under code 2, and the dialog waits for
		// onRequestPermissionsResult.
		if (IntChecks
				.isZero(
						ContextCompat.checkSelfPermission(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
				)) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(BasePostActivity.this);
			builder.setCancelable(true);
			Long totalSize = 0L;
			// Posts with a null file size add nothing. For example, sizes 1000, null and 2000 give
			// 3000 bytes, which formatFileSize then renders for the message.
			for (Post post : posts) {
				if (post.getFileSize() != null) {
					totalSize += post.getFileSize();
				}
			}
			String sizeSummary = " (" + Formatter.formatFileSize(BasePostActivity.this, totalSize) + ")";
			// The count shown is posts.size(), every post in the list, while the URLs below come
			// from Post.copyWithFiles(posts).
			builder.setMessage(getResources().getQuantityString(R.plurals.plurals_files, posts.size(), posts.size()) + sizeSummary + " will be downloaded.");
			builder.setPositiveButton(getString(R.string.action_download_file), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent downloadIntent = new Intent(BasePostActivity.this, DownloadService.class);
					// Both lists are filled in the same loop, so index i in each refers to the
					// same post.
					ArrayList<String> downUrls = new ArrayList<>();
					ArrayList<String> downPaths = new ArrayList<>();
					for (Post post : Post.copyWithFiles(posts)) {
						String url = ApiRegistry.getInstance().getApi().buildFileUrl(post.getBoardName(), post.getFileTime(), post.getFileExt());
						downUrls.add(url);
						// The saved name is the file time and extension joined with no separator,
						// the same form downloadPost uses.
						String name = post.getFileTime() + post.getFileExt();
						downPaths.add(name);
					}
					downloadIntent.putExtra("EXTRA_DOWNLOAD_FILES", downUrls);
					downloadIntent.putExtra("ACTION_DOWNLOAD_FILES", downPaths);
					downloadIntent.putExtra("EXTRA_SAVE_LOCATION", MediaUtils
							.getPublicDownloadPath(ApiRegistry.getInstance().getSiteName()));
					startService(downloadIntent);
				}
			});
			builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
		}
	}

	@Override
	public void onBookmarkSelected(ThreadBookmark bookmark, List<ThreadBookmark> bookmarks) {
		// putParcelableArrayListExtra takes an ArrayList, so the incoming list is copied into one.
		Intent intent = new Intent(this, ThreadBookmarksActivity.class);
		intent.putExtra("example.chanburauza.extra.Parcelable.ThreadBookmark", bookmark);
		intent.putParcelableArrayListExtra("example.chanburauza.extra.Parcelable.ThreadBookmark.List", new ArrayList<>(bookmarks));
		startActivity(intent);
	}

	/**
	 * Needs a view with id toolbar in the current layout, so it must run after setContentView. The
	 * title is cleared and the home button is shown as an up arrow.
	 */
	protected void initToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// 1 is a finished reply and 2 a new thread. Both show the same toast and differ
				// only in the action sent to tracker. The captcha code 4 used by subclasses lands
				// in default.
				case 1:
					showToast("Post successful!", Toast.LENGTH_LONG);
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("Post")
							.setAction("Post reply")
							.build());
					break;
				case 2:
					showToast("Post successful!", Toast.LENGTH_LONG);
					tracker.send(new HitBuilders.EventBuilder()
							.setCategory("Post")
							.setAction("Start new thread")
							.build());
					break;
				default:
					break;
			}
		}
		// super runs after the switch for every result, including the codes handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void downloadPost(Post post) {
		// Remembered before the permission check so that a grant under code 1 calls this method
		// again with the same post.
		pendingDownloadPost = post;
		if (IntChecks
				.isZero(
						ContextCompat.checkSelfPermission(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
				)) {
			Uri downloadUri = Uri.parse(ApiRegistry.getInstance().buildFileUrl(post.getBoardName(), post.getFileTime(), post.getFileExt()));
			// The name is the file time followed by the extension, so a time of 1500000000000 and
			// an extension of .jpg give 1500000000000.jpg.
			String path = post.getFileTime() + post.getFileExt();
			final File file = MediaUtils.resolveFile(MediaUtils.getPublicDownloadPath(ApiRegistry.getInstance().getSiteName()), path);
			// A file or directory that already has this name is not fetched again. Instead a
			// snackbar names it and offers to open it.
			if (file.isDirectory() || file.exists()) {
				Snackbar.make(toolbar, path, Snackbar.LENGTH_LONG)
						.setAction(getString(R.string.action_open), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// getUriForFile needs the authority of a FileProvider declared for
								// the app and a path that provider shares. The read flag lets the
								// viewing app open the content URI.
								Intent intent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(BasePostActivity.this, "sampledev.chanburauza.fileprovider", file));
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								startActivity(intent);
							}
						}).show();
			} else {
				DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				// DownloadManager fetches the file with a visible notification. The destination is
				// getDownloadPath relative to external storage, while the existence check above
				// resolved getPublicDownloadPath.
				DownloadManager.Request filePackage = new DownloadManager.Request(downloadUri);
				filePackage.setTitle(getString(R.string.app_name));
				filePackage.setDescription(path);
				filePackage.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
				filePackage.setDestinationInExternalPublicDir(MediaUtils
						.getDownloadPath(ApiRegistry.getInstance().getSiteName()), path);
				downloadManager.enqueue(filePackage);
				showToast("Downloading...", Toast.LENGTH_SHORT);
			}
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass supplies the layout, and it must be set before initToolbar looks up the
		// toolbar.
		setContentView(getLayoutId());
		initToolbar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow enabled in initToolbar acts like the back button.
				onBackPressed();
				retValue = true;
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return retValue;
	}

	protected abstract int getLayoutId();

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first grant result is checked, since each request here asks for the single
		// storage permission. A denial leaves the pending post or list stored and does nothing
		// more.
		if (MediaUtils.firstElementIsZero(grantResults)) {
			// 1: single file download, 2: download of a whole list
			switch (requestCode) {
				case 1:
					if (pendingDownloadPost != null) {
						downloadPost(pendingDownloadPost);
					}
					break;
				case 2:
					if (pendingPosts != null) {
						onListLoaded(pendingPosts);
					}
					break;
			}
		}
	}
}
