/*
 * Shows one post's video file in one of two ways: in an embedded WebView driven by injected
 * JavaScript, or as a tappable thumbnail that hands the file URL to an external video app.
 * onAttach reads the player and autoplay preferences, onCreate takes the Post from the arguments,
 * and onCreateView finds the views. onActivityCreated then picks the mode from those values, so it
 * relies on all three having run. In WebView mode, playback starts or pauses when the page
 * finishes loading and again when the pager changes the user-visible hint. onDestroyView nulls
 * webView, and both of those callbacks check for that before acting.
 */
package melrorix.chanburauza.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.drawee.view.SimpleDraweeView;

import melrorix.chanburauza.R;
import melrorix.chanburauza.api.ApiRegistry;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.LogUtils;

public class VideoFragment extends Fragment
{
    private WebView webView;
    private SimpleDraweeView thumbnailView;
    private View thumbnailLayout;
    
    /**
     * Read once in onAttach; true plays inside the WebView, false sends the file to an external
     * app through ACTION_VIEW for the fragment's whole life.
     */
    private boolean useInternalPlayer;
    /**
     * Also read once in onAttach; even when true, only the page the user is looking at starts
     * playing.
     */
    private boolean autoplay;
    /**
     * Default shared preferences, kept so applyPlaybackSettings can read the loop and mute flags
     * each time a page finishes loading.
     */
    private SharedPreferences preferences;
    
    /**
     * Set in onCreate; its board name, file time and extension build both the file URL and the
     * thumbnail URL.
     */
    private Post post;

    /**
     * The post is stored under the same key that onCreate(Bundle) reads back, so the two strings must
     * stay identical.
     */
    public static VideoFragment newInstance(Post post)
    {
        Bundle args = new Bundle();
        args.putParcelable("example.chanburauza.extra.Parcelable.Post", post);

        VideoFragment fragment = new VideoFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    private void playVideo()
    {
        if(useInternalPlayer)
        {
            webView.loadUrl("javascript:document.getElementsByTagName('video')[0].play();");
        }
        else
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(
                        Uri.parse(
                                ApiRegistry.getInstance().getApi().buildFileUrl(post.getBoardName(), post.getFileTime(), post.getFileExt())),
                        "video/*");
                startActivity(intent);
            }
            catch(ActivityNotFoundException e)
            {
                // With no matching app installed, startActivity throws rather than returning, so
                // the user gets a short Snackbar anchored on the thumbnail.
                Snackbar.make(thumbnailView, "No applications can perform this action.", Snackbar.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Only WebView playback can be paused; an external player runs outside this fragment, so in
     * that mode the call does nothing.
     */
    private void pauseVideo()
    {
        if(useInternalPlayer)
            webView.loadUrl("javascript:document.getElementsByTagName('video')[0].pause();");
    }

    // Applies the mute and loop preferences to the page's video element
    private void applyPlaybackSettings()
    {
        // Defaults are loop on and mute off, so with no saved choice only the loop script is
        // added.
        boolean loop = preferences.getBoolean("loop_webms", true);
        boolean mute = preferences.getBoolean("mute_webms", false);
        
        String js = "";
        
        if(mute)
            js += "javascript:document.getElementsByTagName('video')[0].muted = true;";
        
        // Besides setting the loop flag, this adds an ended listener that calls play() again when
        // the video finishes.
        if(loop)
            js += "javascript:document.getElementsByTagName('video')[0].loop = true;"
                + "javascript:document.getElementsByTagName('video')[0].addEventListener('ended',function()"
                + "{document.getElementsByTagName('video')[0].play()});";

        // Everything is sent as one javascript: URL against the current page; onPageFinished calls
        // this, after the page has loaded.
        webView.loadUrl(js);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only finds the three views here; onActivityCreated decides which of them is shown.
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);

        webView = ((WebView)rootView.findViewById(R.id.web_view_file));
        thumbnailView = (SimpleDraweeView)rootView.findViewById(R.id.video_thumbnail);
        thumbnailLayout = rootView.findViewById(R.id.video_thumbnail_layout);

        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        // Both flags are read once per attach, so a changed setting only affects fragments
        // attached afterwards.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        
        useInternalPlayer = preferences.getBoolean("use_internal_webm_player", true);
        autoplay = preferences.getBoolean("autoplay_webms", true);
        
        LogUtils.logInfo(autoplay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reads the key newInstance wrote; the fragment must be created through newInstance, or
        // getArguments() returns null here.
        post = getArguments().getParcelable("example.chanburauza.extra.Parcelable.Post");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // Exactly one of the WebView and the thumbnail layout is visible, matching
        // useInternalPlayer.
        if(useInternalPlayer)
        {
            webView.setVisibility(View.VISIBLE);
            thumbnailLayout.setVisibility(View.GONE);
            // JavaScript must be on, because playVideo, pauseVideo and applyPlaybackSettings all
            // work by loading javascript: URLs.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);

                    // onDestroyView() destroys the WebView and nulls this field, so a page-finished callback
                    // that arrives afterwards must not touch it.
                    if(webView != null)
                    {
                        applyPlaybackSettings();

                        // A neighbouring page that the pager loads ahead of time is paused right
                        // after loading; only the visible page autoplays.
                        if(getUserVisibleHint() && autoplay)
                            playVideo();
                        else
                            pauseVideo();
                    }
                }
            });

            webView.loadUrl(ApiRegistry.getInstance().buildFileUrl(post.getBoardName(), post.getFileTime(), post.getFileExt()));

            webView.setBackgroundColor(0xFF000000);
        }
        else
        {
            webView.setVisibility(View.GONE);
            thumbnailLayout.setVisibility(View.VISIBLE);
            
            // Only the thumbnail image is loaded here; the video itself is fetched by the external
            // app when playVideo runs.
            thumbnailView.setImageURI(
                    ApiRegistry.getInstance().getApi().buildThumbnailUrl(post.getBoardName(), post.getFileTime(), post.getFileExt()));
            
            thumbnailView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    playVideo();
                }
            });
            
            // This is the same visibility-and-autoplay check as internal mode, so only the visible
            // page launches the external player.
            if(autoplay && getUserVisibleHint())
            {
                // The launch waits config_longAnimTime milliseconds and is posted on the thumbnail
                // view, so it runs on the main thread.
                thumbnailView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        playVideo();
                    }
                }, getResources().getInteger(android.R.integer.config_longAnimTime));
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // The pager shows a page before its view exists (support 23.2.1 attaches the fragment
        // right here); onActivityCreated starts that first playback.
        if(webView == null)
            return;

        // Swiping onto the page plays it when autoplay is on, and swiping away pauses it. In
        // external mode, playVideo here opens the external app each time the page becomes visible,
        // because webView stays non-null even while hidden.
        if(isVisibleToUser && autoplay)
            playVideo();
        else
            pauseVideo();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // destroy() releases the WebView; setting the field to null is what the onPageFinished and
        // setUserVisibleHint guards test.
        if(webView != null)
        {
            webView.destroy();
            webView = null;
        }
    }
}
