/*
 * Builds two fixed lookup tables between the preference values for sort order and content view and
 * the menu item ids that select them, one table for each direction. Both tables are filled once,
 * when the class loads, and are then published as unmodifiable views. Callers can read them, but
 * any put throws UnsupportedOperationException.
 */
package melrorix.chanburauza.utilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import melrorix.chanburauza.R;

/**
 * Сопоставление настроек и меню.
 */
public final class PreferenceMenuMap {
  public static final Map<String, Integer> PREF_TO_MENU_ID;
  public static final Map<Integer, String> MENU_ID_TO_PREF;

  //region Заполнение карт сопоставления.
  static {
    // Keys are the stored preference values. Adding an option needs only a new put here, because
    // the reverse entry is derived below.
    Map<String, Integer> pref2ItemMap = new HashMap<>();
    pref2ItemMap.put("chanburauza.value.VALUE_BOARDS_SORT_ORDER_A_Z", R.id.action_sort_boards_az);
    pref2ItemMap.put("chanburauza.value.VALUE_BOARDS_SORT_ORDER_Z_A", R.id.action_sort_boards_za);
    pref2ItemMap.put("chanburauza.value.VALUE_CATALOG_SORT_ORDER_LAST_REPLY", R.id.action_sort_catalog_last_reply);
    pref2ItemMap.put("chanburauza.value.VALUE_CATALOG_SORT_ORDER_CREATION_DATE", R.id.action_sort_catalog_creation_date);
    pref2ItemMap.put("chanburauza.value.VALUE_CATALOG_SORT_ORDER_REPLY_COUNT", R.id.action_sort_catalog_reply_count);
    pref2ItemMap.put("chanburauza.value.VALUE_CATALOG_SORT_ORDER_IMAGE_COUNT", R.id.action_sort_catalog_image_count);
    pref2ItemMap.put("chanburauza.value.VALUE_CATALOG_SORT_ORDER_QUOTE_COUNT", R.id.action_sort_catalog_quote_count);
    pref2ItemMap.put("chanburauza.value.VALUE_CATALOG_CONTENT_VIEW_GRID", R.id.action_content_view_grid);
    pref2ItemMap.put("chanburauza.value.VALUE_CATALOG_CONTENT_VIEW_LIST", R.id.action_content_view_list);
    pref2ItemMap.put("chanburauza.value.VALUE_CATALOG_CONTENT_STAGGERED_GRID", R.id.action_content_view_staggered_grid);
    pref2ItemMap.put("chanburauza.value.VALUE_CATALOG_CONTENT_GALLERY", R.id.action_content_view_gallery);
    pref2ItemMap.put("chanburauza.value.VALUE_CATALOG_CONTENT_VIEW_STAGGERED_GALLERY", R.id.action_content_view_staggered_gallery);
    pref2ItemMap.put("chanburauza.value.VALUE_THREAD_SORT_ORDER_OLDEST", R.id.action_sort_thread_oldest);
    pref2ItemMap.put("chanburauza.value.VALUE_THREAD_SORT_ORDER_NEWEST", R.id.action_sort_thread_newest);
    pref2ItemMap.put("chanburauza.value.VALUE_THREAD_SORT_ORDER_REPLY_COUNT", R.id.action_sort_thread_reply_count);
    pref2ItemMap.put("chanburauza.value.VALUE_THREAD_VIEW_THUMBNAIL", R.id.action_thread_view_thumbnail);
    pref2ItemMap.put("chanburauza.value.VALUE_THREAD_VIEW_FULL", R.id.action_thread_view_full);
    pref2ItemMap.put("chanburauza.value.VALUE_THREAD_VIEW_GALLERY", R.id.action_thread_view_gallery);
    pref2ItemMap.put("chanburauza.value.VALUE_THREAD_VIEW_TEXT", R.id.action_thread_view_text);

    Map<Integer, String> item2PrefMap = new HashMap<>();

    // The reverse map is built by inverting each forward entry, so the two maps stay consistent.
    // This relies on every menu id being distinct. If an id were repeated, the reverse map would
    // keep whichever key HashMap iteration visits last, and that order is unspecified.
    for (String key : pref2ItemMap.keySet()) {
      item2PrefMap.put(pref2ItemMap.get(key), key);
    }

    // The views are published only after both maps are complete. The local maps are referenced
    // nowhere else, so the contents cannot change afterwards.
    PREF_TO_MENU_ID = Collections.unmodifiableMap(pref2ItemMap);
    MENU_ID_TO_PREF = Collections.unmodifiableMap(item2PrefMap);
  }
  //endregion
}
