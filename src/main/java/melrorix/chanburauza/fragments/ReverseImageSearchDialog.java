package melrorix.chanburauza.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.o;

import melrorix.chanburauza.ChanBurauza;
import melrorix.chanburauza.R;
import melrorix.chanburauza.api.ImageSearchUrls;

/**
 * Dialog which displays available search engines to perform
 * a reverse image search.
 */

public class ReverseImageSearchDialog extends o {

    /**
     * The URL is kept in the arguments and copied into searchUrl in b(Bundle).
     */
    public static ReverseImageSearchDialog newInstance(final String url) {
        final ReverseImageSearchDialog fragment;
        Bundle args;

        args = new Bundle();
        args.putString("chanburauza.key.KEY_REVERSE_IMAGE_SEARCH_URL", url);
        fragment = new ReverseImageSearchDialog();
        fragment.g(args);

        return fragment;
    }

    private String searchUrl;

    public ReverseImageSearchDialog() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog a(final Bundle savedState) {
        final android.support.v7.app.d_2.a_2 builder;

        builder = new android.support.v7.app.d_2.a_2(this.l());
        builder.a(this.a(R.string.reverse_image_search));
        // The clicked index selects the engine from engineNames, so the displayed names and the
        // lookups must use the same array.
        builder.a(ImageSearchUrls.engineNames,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ChanBurauza) l().getApplication()).getTracker().a(new com.google.android.gms.a.f.a_2()
                                .a("Reverse image search")
                                .b(ImageSearchUrls.engineNames[which].toString())
                                .c(searchUrl)
                                .a());
                        final Intent intent;

                        intent = new Intent(Intent.ACTION_VIEW,
                                ImageSearchUrls.getSearchUri(ImageSearchUrls.engineNames[which].toString(),
                                        searchUrl));
                        a(intent);
                    }
                });

        return builder.b();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void b(final Bundle savedState) {
        super.b(savedState);
        // searchUrl stays null until this runs, and the click handler builds its URI from it.
        searchUrl = i().getString("chanburauza.key.KEY_REVERSE_IMAGE_SEARCH_URL");
    }
}
