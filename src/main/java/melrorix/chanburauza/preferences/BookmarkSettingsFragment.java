/*
 * Shows the bookmark-watching preferences and keeps ThreadBookmarkWatcherService in step with
 * them. While the fragment is resumed it listens for preference changes. Turning "watch" on or off
 * starts or stops the service, and changing "watch_interval" restarts it. The interval entry is
 * enabled only while watching is on; this is checked at creation and after each "watch" change.
 */
package melrorix.chanburauza.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import melrorix.chanburauza.R;
import melrorix.chanburauza.services.ThreadBookmarkWatcherService;

public class BookmarkSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static Fragment newInstance()
    {
        return new BookmarkSettingsFragment();
    }
    
    /**
     * Copies the saved "watch" flag onto the interval preference, treating a missing value as
     * false, so the interval stays greyed out until watching is turned on.
     */
    private void updateIntervalEnabled()
    {
        if(getPreferenceScreen().getSharedPreferences().getBoolean("watch", false))
        {
            findPreference("watch_interval").setEnabled(true);
        }
        else
        {
            findPreference("watch_interval").setEnabled(false);
        }
    }
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.preferences_bookmarks);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {
        switch (preference.getKey())
        {
            case "clear_bookmarks":
                // Consuming the click here keeps the default preference handling from running for
                // this key.
                return true;
            default:
                return super.onPreferenceTreeClick(preference);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // super.onCreate has already inflated the preferences through onCreatePreferences, so
        // findPreference can reach the interval entry here.
        updateIntervalEnabled();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        switch (key)
        {
            case "watch":
                if(sharedPreferences.getBoolean(key, false))
                {
                    // The context comes from the host activity, which only exists while the
                    // listener is registered between onResume and onPause.
                    getActivity().startService(new Intent(getContext(), ThreadBookmarkWatcherService.class));
                }
                else
                {
                    getActivity().stopService(new Intent(getContext(), ThreadBookmarkWatcherService.class));
                }
                
                updateIntervalEnabled();
                
                break;
            case "watch_interval":
                // Stopping and then starting gives the service a fresh start after the interval
                // changes, even when it was not running before.
                getActivity().stopService(new Intent(getContext(), ThreadBookmarkWatcherService.class));
                getActivity().startService(new Intent(getContext(), ThreadBookmarkWatcherService.class));
                break;
                
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered only while resumed, so preference changes made while this screen is hidden do
        // not start or stop the service.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
