/*
 * Shows the search engine names from ImageSearchUrls and, when one is picked, sends an analytics
 * event with the engine and image URL to the application's tracker and opens that engine's search
 * URI for the image with an ACTION_VIEW intent. The URL arrives in the fragment arguments and is
 * copied into searchUrl in onCreate, before onCreateDialog builds the list that reads it.
 */
package melrorix.chanburauza.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import melrorix.chanburauza.ChanBurauza;
import melrorix.chanburauza.R;
import melrorix.chanburauza.api.ImageSearchUrls;

/**
 * Dialog which displays available search engines to perform
 * a reverse image search.
 */

public class ReverseImageSearchDialog extends AppCompatDialogFragment {

    /**
     * The URL is kept in the arguments and copied into searchUrl in onCreate(Bundle).
     */
    public static ReverseImageSearchDialog newInstance(final String url) {
        final ReverseImageSearchDialog fragment;
        Bundle args;

        args = new Bundle();
        args.putString("chanburauza.key.KEY_REVERSE_IMAGE_SEARCH_URL", url);
        fragment = new ReverseImageSearchDialog();
        fragment.setArguments(args);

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
    public Dialog onCreateDialog(final Bundle savedState) {
        final android.support.v7.app.AlertDialog.Builder builder;

        builder = new android.support.v7.app.AlertDialog.Builder(this.getActivity());
        builder.setTitle(this.getString(R.string.reverse_image_search));
        // which is the tapped row's index; the same index picks the engine name for both the
        // analytics event and the search URI.
        builder.setItems(ImageSearchUrls.engineNames,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ChanBurauza) getActivity().getApplication()).getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                                .setCategory("Reverse image search")
                                .setAction(ImageSearchUrls.engineNames[which].toString())
                                .setLabel(searchUrl)
                                .build());
                        final Intent intent;

                        intent = new Intent(Intent.ACTION_VIEW,
                                ImageSearchUrls.getSearchUri(ImageSearchUrls.engineNames[which].toString(),
                                        searchUrl));
                        startActivity(intent);
                    }
                });

        return builder.create();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        // Read on every creation, including recreation, because the fragment keeps its arguments.
        searchUrl = getArguments().getString("chanburauza.key.KEY_REVERSE_IMAGE_SEARCH_URL");
    }
}
