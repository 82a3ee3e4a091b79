/*
 * Shows the bookmark settings fragment in a themed activity; the fragment is added only on a first
 * creation, with the up arrow enabled, and every menu item press behaves like Back.
 */
package melrorix.chanburauza.activities.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import melrorix.chanburauza.preferences.BookmarkSettingsFragment;

public class ThreadBookmarkSettingsActivity extends ThemedSettingsActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment and its state, so it
        // is not replaced here.
        if (savedInstanceState == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, BookmarkSettingsFragment.newInstance()).commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onBackPressed();
        return true;
    }
}
