/*
 * Top-level settings screen. Most clicks open another screen or an external link, one clears
 * thread history after confirmation, and a change to the "theme" key is passed up to the host.
 * onAttach requires the host context to implement ThemeListener and builds the QueryHandler used
 * by the history delete; onDetach drops the listener again. The change listener is live only
 * between onResume and onPause, so theme notifications reach the host only while this screen is
 * resumed.
 */
package melrorix.chanburauza.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.FourChanPassActivity;
import melrorix.chanburauza.activities.OpenSourceActivity;
import melrorix.chanburauza.activities.settings.ThreadBookmarkSettingsActivity;
import melrorix.chanburauza.activities.settings.ThreadHistorySettingsActivity;
import melrorix.chanburauza.database.ChanBurauzaContentProvider;
import melrorix.chanburauza.utilities.QueryHandler;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The hosting activity, held from onAttach until onDetach.
     */
    private ThemeListener listener;
    /**
     * Callback the host activity must implement; onAttach throws if it does not.
     */
    public interface ThemeListener
    {
        void onThemeChanged();
    }
    
    /**
     * Created in onAttach with clearListener as its completion callback.
     */
    private QueryHandler queryHandler;
    private QueryHandler.EmptyQueryCallback clearListener = new QueryHandler.EmptyQueryCallback()
    {
        @Override
        public void onDeleteFinished(int token, Object cookie, int result)
        {
            // Fires when the history delete finishes; the row count in result is not shown.
            Snackbar.make(getView(), getString(R.string.thread_history_cleared), Snackbar.LENGTH_SHORT).show();
        }
    };
    
    public static Fragment newInstance()
    {
        return new SettingsFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        queryHandler = new QueryHandler(context.getContentResolver(), clearListener);
        
        try
        {
            listener = (ThemeListener) context;
        }
        catch (ClassCastException e)
        {
            // Rethrown with the context's toString() as the message, so the crash names the host
            // that lacks ThemeListener.
            throw new ClassCastException(context.toString());
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference)
    {
        switch (preference.getKey())
        {
            case "donate":
                // Opens the donate_link string with whatever app handles ACTION_VIEW for that URI.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.donate_link))));

                return true;
            case "four_chan_pass":
                startActivity(new Intent(getActivity(), FourChanPassActivity.class));

                return true;
            case "clear_thread_history":
                // Nothing is deleted until the positive button is pressed; Cancel, with its null
                // listener, only dismisses the dialog.
                android.support.v7.app.AlertDialog.Builder confirmDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
                confirmDialogBuilder.setMessage(getString(R.string.confirm_clear_thread_history));

                confirmDialogBuilder.setPositiveButton(getString(R.string.action_clear), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Token 0 and a null cookie are passed; clearListener ignores both and
                        // only shows the Snackbar.
                        queryHandler.startDelete(0, null, ChanBurauzaContentProvider.HISTORY_URI, null, null);
                    }
                });

                confirmDialogBuilder.setNegativeButton(getString(R.string.action_cancel), null);

                confirmDialogBuilder.show();
                return true;
            case "open_source_licenses":
                startActivity(new Intent(getActivity(), OpenSourceActivity.class));
                return true;
            case "bookmarks":
                startActivity(new Intent(getActivity(), ThreadBookmarkSettingsActivity.class));
                return true;
            case "history":
                startActivity(new Intent(getActivity(), ThreadHistorySettingsActivity.class));
                return true;
            default:
                return super.onPreferenceTreeClick(preference);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        listener = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        switch (key)
        {
            case "theme":
                // Only "theme" is forwarded. Because listener is set in onAttach and changes
                // arrive only between onResume and onPause, it is non-null whenever this runs.
                listener.onThemeChanged();
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // This registration and the unregistration in onPause() must stay paired. Otherwise a stale
        // listener keeps receiving changes.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
