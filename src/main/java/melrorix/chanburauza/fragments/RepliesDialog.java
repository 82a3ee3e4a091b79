/*
 * Bottom sheet that holds a stack of post lists in its child fragment manager. On first creation
 * the subclass's loadReplies shows the first level; after a restore the child fragments come back
 * on their own, so it is skipped. onThreadOpened pushes a replies list and onThreadSelected pushes
 * a parent post, each onto the back stack. Back pops one level at a time and dismisses the sheet
 * at the first level, e.g. two levels deep, back returns to the first list and a second back
 * closes the sheet. The sheet fills the screen height unless the wrap_content_post_replies
 * preference is set.
 */
package melrorix.chanburauza.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import melrorix.chanburauza.R;

public abstract class RepliesDialog extends android.support.design.widget.BottomSheetDialogFragment
        implements PostListFragment.Listener {

    private SharedPreferences prefs;

    // Back goes up the nested replies first and closes the dialog only at the first level
    private void handleBackPress() {
        // One remaining entry is the first level, which loadReplies added to the back stack, so
        // popping it would leave an empty sheet.
        if (getChildFragmentManager().getBackStackEntryCount() == 1) {
            dismiss();
        } else {
            getChildFragmentManager().popBackStack();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new android.support.design.widget.BottomSheetDialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                handleBackPress();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_replies, container, false);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Sets the minimum height to the display height so the sheet opens at full height; with
        // the preference set it wraps its content.
        if (!prefs.getBoolean("wrap_content_post_replies", false)) {
            view.setMinimumHeight(dm.heightPixels);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        android.support.v4.app.Fragment fragment = manager.findFragmentByTag(tag);
        // A fragment already shown under the same tag blocks a second copy of the dialog.
        if (fragment == null) {
            super.show(manager, tag);
        }
    }

    public abstract void loadReplies(final Long postNo);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Long postNo =
                getArguments().getLong("sampledev.chanburauza.extra.Post.NO");

        if (savedInstanceState == null) {
            // Only on first creation; after a restore the child fragment manager already holds the
            // stack.
            loadReplies(postNo);
        }
    }

    @Override
    public void onThreadOpened(Long postNo) {
        // Every level uses the same container and tag and goes onto the back stack, which is what
        // handleBackPress counts and pops.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame_layout_fragment,
                        CachedRepliesFragment.newInstance(postNo),
                        "PostRepliesFragment"
                )
                .addToBackStack((String) null)
                .commit();
    }

    @Override
    public void onThreadSelected(Long parentPostNo) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame_layout_fragment,
                        CachedPostFragment.newInstance(parentPostNo),
                        "PostRepliesFragment"
                )
                .addToBackStack((String) null)
                .commit();
    }

}
