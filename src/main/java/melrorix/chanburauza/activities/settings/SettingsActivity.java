package melrorix.chanburauza.activities.settings;

import android.os.Bundle;
import android.support.v4.b.ae;
import android.support.v7.app.a_2;
import android.view.MenuItem;

import melrorix.chanburauza.preferences.SettingsFragment;

public class SettingsActivity extends ThemedSettingsActivity implements SettingsFragment.ThemeListener {

    /**
     * Invoked through SettingsFragment.ThemeListener when the fragment reports a theme change.
     */
    @Override
    public void onThemeChanged() {
        ae.a(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation. When state is restored this block is skipped, so the
        // fragment is not added a second time.
        if (savedInstanceState == null) {
            a_2 actionBar = g();
            if (actionBar != null) {
                actionBar.a(true);
            }

            f().a().b(android.R.id.content, SettingsFragment.newInstance()).b();
        }
    }

    /**
     * Every menu item, whatever its id, acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onBackPressed();
        return true;
    }

}
