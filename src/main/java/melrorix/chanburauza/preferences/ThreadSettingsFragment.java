package melrorix.chanburauza.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.b.n;
import android.support.v7.preference.Preference;
import android.support.v7.preference.e;

import melrorix.chanburauza.R;

/**
 * This thread settings screen is built from preferences_thread. No key gets special handling.
 */
public class ThreadSettingsFragment extends e
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static n newInstance()
    {
        return new ThreadSettingsFragment();
    }
    
    @Override
    public void a(Bundle savedInstanceState, String rootKey)
    {
        e(R.xml.preferences_thread);
    }

    @Override
    public boolean a(Preference preference)
    {
        // Every key falls through to the superclass. Keys that need handling go in cases above
        // default.
        switch (preference.B())
        {
            default:
                return super.a(preference);
        }
    }

    /**
     * The listener is registered but ignores every key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        
    }

    @Override
    public void u()
    {
        super.u();

        // This must stay paired with the unregistration in v().
        a().H().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void v()
    {
        super.v();

        a().H().unregisterOnSharedPreferenceChangeListener(this);
    }
}
