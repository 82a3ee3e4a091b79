package melrorix.chanburauza.activities.settings;

import android.os.Bundle;
import android.support.v7.app.a_2;
import android.view.MenuItem;

import melrorix.chanburauza.preferences.HistorySettingsFragment;

public class ThreadHistorySettingsActivity extends ThemedSettingsActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when state is restored, so the fragment is added only once.
        if (savedInstanceState == null) {
            a_2 actionBar = g();
            if (actionBar != null) {
                actionBar.a(true);
            }

            f().a().b(android.R.id.content, HistorySettingsFragment.newInstance()).b();
        }

    }

    /**
     * Every menu item is treated as back, whatever its id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onBackPressed();
        return true;
    }
}
