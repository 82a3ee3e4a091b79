package melrorix.chanburauza.activities.settings;

import android.os.Bundle;
import android.support.v7.app.a_2;
import android.view.MenuItem;

import melrorix.chanburauza.preferences.ThreadSettingsFragment;

public class ThreadSettingsActivity extends ThemedSettingsActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment is added only on first creation, never after a restore.
        if (savedInstanceState == null) {
            a_2 actionBar = g();
            if (actionBar != null) {
                actionBar.a(true);
            }

            f().a().b(android.R.id.content, ThreadSettingsFragment.newInstance()).b();
        }

    }

    /**
     * All menu items act as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onBackPressed();
        return true;
    }
}
