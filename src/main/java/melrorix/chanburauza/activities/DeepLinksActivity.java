/*
 * Turns the link URI this activity was started with into an intent for the board pager or a
 * thread, starts it when one was built, and finishes at once either way. The first path segment is
 * always taken as the board code.
 */
package melrorix.chanburauza.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.model.Board;
import melrorix.chanburauza.model.Post;

public class DeepLinksActivity extends AppCompatActivity
{
	private Intent buildIntent(Uri uri)
	{
		Intent intent;
		List<String> pathSegments = uri.getPathSegments();
		// A link with no path, such as the bare site root, opens nothing.
		if (pathSegments.isEmpty())
		{
			return null;
		}

		String boardName = pathSegments.get(0);
		// For example "/g" or "/g/catalog" opens a one-board pager whose title is just the code
		// "g".
		if (pathSegments.size() == 1 || pathSegments.contains("catalog"))
		{
			intent = new Intent();

			Board board = new Board();
			board.setCode(boardName);
			board.setTitle(boardName);

			ArrayList<Board> boards = new ArrayList<>();
			boards.add(board);

			intent.setClass(this, BoardsActivity.class);
			intent.putExtra("quietfox.chanburauza.extra.Parcelable.Board", board);
			intent.putExtra("quietfox.chanburauza.extra.Parcelable.Board.List", boards);
			return intent;
		}

		if (pathSegments.contains("thread"))
		{
			intent = new Intent();

			// For example "/g/thread/12345" finds "thread" at index 1 and parses "12345" as the
			// thread number; "/g/thread" with nothing after it falls through to null.
			int index = pathSegments.indexOf("thread");
			if (index + 1 < pathSegments.size())
			{
				String threadNoString = pathSegments.get(index + 1);

				intent.setClass(this, ThreadActivity.class);
				try
				{
					Board board = new Board();
					board.setCode(boardName);
					Post post = new Post();
					post.setPostNo(Long.valueOf(threadNoString));
					intent.putExtra("example.chanburauza.extra.Parcelable.Board", board);
					intent.putExtra("example.chanburauza.extra.Parcelable.Post", post);
				}
				catch (NumberFormatException e)
				{
					// A non-numeric thread number opens nothing: ThreadActivity needs the Board and
					// Post extras.
					return null;
				}
				return intent;
			}
		}

		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Uri data = getIntent().getData();
		Intent intent = buildIntent(data);

		if ( intent != null )
		{
			startActivity(intent);
		}
		// The activity finishes even when nothing was started, so an unrecognised link simply
		// closes.
		finish();
	}
}
