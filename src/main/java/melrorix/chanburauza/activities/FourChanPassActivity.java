/*
 * Shows the pass authentication layout under a toolbar used as the action bar, with up navigation
 * enabled. The home item routes to onSupportNavigateUp.
 */
package melrorix.chanburauza.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import melrorix.chanburauza.R;

public class FourChanPassActivity extends ThemedActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_four_chan_pass);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("4chan Pass - Authenticate");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The toolbar's up arrow arrives as android.R.id.home and is consumed here; any other
			// item goes to the superclass.
			case android.R.id.home:
				onSupportNavigateUp();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
