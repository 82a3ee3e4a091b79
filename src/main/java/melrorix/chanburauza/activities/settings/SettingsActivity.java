/*
 * Hosts the main settings screen: after the base class applies the saved theme, a first creation
 * shows the settings fragment in the content area, and a theme change reported by that fragment
 * sends the user up to the parent screen in the same task.
 */
package melrorix.chanburauza.activities.settings;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import melrorix.chanburauza.preferences.SettingsFragment;

public class SettingsActivity extends ThemedSettingsActivity implements SettingsFragment.ThemeListener {

    @Override
    public void onThemeChanged() {
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // itself, so skipping this keeps the restored fragment and its state.
        if (savedInstanceState == null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, SettingsFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, acts as Back and is reported as handled.
        super.onBackPressed();
        return true;
    }

}
