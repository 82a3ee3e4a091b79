/*
 * Binds the reply, scroll-up and scroll-down floating buttons in the activity layout to a thread
 * screen. It then reads the "thread_fab_option" preference to decide which of those buttons
 * setFabsVisible will later show or hide. The adapter constructor looks up the adapter's current
 * fragment on every click. The fragment constructor binds all three buttons to one fixed fragment.
 */
package melrorix.chanburauza.utilities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.R;
import melrorix.chanburauza.fragments.ThreadFragment;
import melrorix.chanburauza.ui.pager.HistoryPagerAdapter;

/**
 * FAB.
 */
public class FabManager {
  /**
   * Only the buttons in this list are toggled by setFabsVisible. Buttons left out keep whatever
   * visibility the layout gave them.
   */
  private List<FloatingActionButton> fabList = new ArrayList<>();

  public FabManager(AppCompatActivity activity, HistoryPagerAdapter adapter) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

    FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
    // The current fragment is looked up when the button is clicked, not when it is constructed, so
    // a click reaches whichever page the adapter reports at that moment.
    fab.setOnClickListener(view -> adapter.getCurrentFragment().reply());

    FloatingActionButton fabScrollUp = (FloatingActionButton) activity.findViewById(R.id.fab_scroll_up);
    fabScrollUp.setOnClickListener(view -> adapter.getCurrentFragment().scrollToTop());

    FloatingActionButton fabScrollDown = (FloatingActionButton) activity.findViewById(R.id.fab_scroll_down);
    fabScrollDown.setOnClickListener(view -> adapter.getCurrentFragment().scrollToBottom());

    // Настройки (состояние первичных fab).
    switch (preferences.getString("thread_fab_option", "3")) {
      // "2" lists both scroll buttons and "3" lists only the reply button; "3" is also used when
      // the preference is unset. "1" and any other value leave the list empty.
      case "2":
        this.fabList.add(fabScrollDown);
        this.fabList.add(fabScrollUp);
        break;
      case "3":
        this.fabList.add(fab);
        break;
      case "1":
      default:
        break;
    }
  }

  public FabManager(AppCompatActivity activity, ThreadFragment fragment) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

    FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab);
    fab.setOnClickListener(view -> fragment.reply());

    FloatingActionButton fabScrollUp = (FloatingActionButton) activity.findViewById(R.id.fab_scroll_up);
    fabScrollUp.setOnClickListener(view -> fragment.scrollToTop());

    FloatingActionButton fabScrollDown = (FloatingActionButton) activity.findViewById(R.id.fab_scroll_down);
    fabScrollDown.setOnClickListener(view -> fragment.scrollToBottom());

    // Настройки (состояние первичных fab).
    switch (preferences.getString("thread_fab_option", "3")) {
      case "2":
        this.fabList.add(fabScrollDown);
        this.fabList.add(fabScrollUp);
        break;
      case "3":
        this.fabList.add(fab);
        break;
      case "1":
      default:
        break;
    }
  }

  /**
   * With an empty list this does nothing, so the option "1" disables toggling entirely.
   */
  public void setFabsVisible(boolean visible) {
    for (FloatingActionButton fab : this.fabList) {
      if (visible) {
        fab.show();
      } else {
        fab.hide();
      }
    }
  }
}
