package melrorix.chanburauza.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.b.s;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import melrorix.chanburauza.R;

public abstract class RepliesDialog extends android.support.design.widget.d_2
        implements PostListFragment.Listener {

    private SharedPreferences prefs;

    // Back goes up the nested replies first and closes the dialog only at the first level
    private void handleBackPress() {
        if (o().c() == 1) {
            a();
        } else {
            o().b();
        }
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        // Back presses go through handleBackPress instead of closing the dialog directly.
        return new android.support.design.widget.c_2(l(), c()) {
            @Override
            public void onBackPressed() {
                handleBackPress();
            }
        };
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_replies, container, false);
        DisplayMetrics dm = new DisplayMetrics();
        l().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Unless wrap_content_post_replies is set, the content is at least the full display
        // height.
        if (!prefs.getBoolean("wrap_content_post_replies", false)) {
            view.setMinimumHeight(dm.heightPixels);
        }
        return view;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    @Override
    public void a(s manager, String tag) {
        // Showing is skipped when the manager already holds a fragment with this tag.
        android.support.v4.b.n fragment = manager.a(tag);
        if (fragment == null) {
            super.a(manager, tag);
        }
    }

    public abstract void loadReplies(final Long postNo);

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        Long postNo =
                i().getLong("sampledev.chanburauza.extra.Post.NO");

        // Replies are loaded only on first creation, not again when the dialog is recreated from
        // saved state.
        if (savedInstanceState == null) {
            loadReplies(postNo);
        }
    }

    @Override
    public void onThreadOpened(Long postNo) {
        // Both navigation methods reuse the tag "PostRepliesFragment" in
        // R.id.frame_layout_fragment.
        o().a()
                .b(R.id.frame_layout_fragment,
                        CachedRepliesFragment.newInstance(postNo),
                        "PostRepliesFragment"
                )
                .a((String) null)
                .b();
    }

    @Override
    public void onThreadSelected(Long parentPostNo) {
        o().a()
                .b(R.id.frame_layout_fragment,
                        CachedPostFragment.newInstance(parentPostNo),
                        "PostRepliesFragment"
                )
                .a((String) null)
                .b();
    }

}
