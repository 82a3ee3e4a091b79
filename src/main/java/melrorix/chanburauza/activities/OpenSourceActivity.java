/*
 * Shows the open source notices layout under a toolbar with an up arrow and a fixed title.
 */
package melrorix.chanburauza.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import melrorix.chanburauza.R;

public class OpenSourceActivity extends ThemedActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.open_source_software_title_case));
    }

    /**
     * Every menu item, up included, acts as back and is reported handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onBackPressed();
        return true;
    }
}
