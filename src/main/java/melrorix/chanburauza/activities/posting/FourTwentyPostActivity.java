/*
 * Posts a new thread or a reply to one board host in two steps. submitPost first POSTs a random
 * number to the host's bunker path and reads a "banana" token from the JSON "response" field. It
 * then builds the real multipart request and hands it to the base submitPost. Form values live in
 * a ThreadEntry that survives recreation: the comment, name and subject are stored through
 * setLink, setThumbnailUrl and setTitle, and the token through setComment. Only one attachment is
 * sent, and because parsePostId returns null the base class never records the post in the local
 * database.
 */
package melrorix.chanburauza.activities.posting;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.CompoundButton;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import melrorix.chanburauza.R;
import melrorix.chanburauza.api.model.ThreadEntry;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.SharedStore;

public class FourTwentyPostActivity extends PostActivity
{
    /**
     * Holds the form values and the banana token, and is replaced in onCreate when a saved
     * instance is restored.
     */
    private ThreadEntry postData;
    private AppCompatCheckBox sageCheckBox;

    @Override
    public void onPostFailure(Call call, IOException e)
    {

    }

    /**
     * The request argument is ignored because it was built before the token existed. The real
     * request is rebuilt with buildPostRequest once the token is stored in postData, and the base
     * submitPost shows the progress dialog again.
     */
    @Override
    public void submitPost(Request request)
    {
        progressDialog.setMessage("Posting...");
        progressDialog.show();

        // The banana token has to be fetched before the actual post is sent
        int number = (int) (Math.random() * 10000);

        FormBody body = new FormBody.Builder()
                .add("b", String.valueOf(number))
                .build();

        Request banana = new Request.Builder()
                .header("X-Requested-With", "XMLHttpRequest")
                .url("https://boards.420chan.org/bunker/")
                .post(body)
                .build();

        SharedStore.getInstance().getStore().newCall(banana).enqueue(new Callback()
        {
            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // If the JSON cannot be parsed, the error is only logged and the post still goes
                // ahead with whatever token postData already holds.
                try
                {
                    JSONObject json = new JSONObject(response.body().string());
                    String bananaToken = (String) json.get("response");
                    melrorix.chanburauza.utilities.LogUtils.logInfo("Banana: " + bananaToken);
                    postData.setComment(bananaToken);
                }
                catch(JSONException e)
                {
                    melrorix.chanburauza.utilities.LogUtils.logInfo(e.toString());
                }

                // Posting starts from the UI thread because buildPostRequest reads the EditText
                // views and the base submitPost works the progress dialog; this runs whether or
                // not a token was read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FourTwentyPostActivity.super.submitPost(buildPostRequest());
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e)
            {
                // On failure no post is attempted; the dialog is closed and the post button
                // re-enabled so the user can try again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        setPostButtonEnabled(true);
                        showError("Unable to get banana.");
                    }
                });
            }
        });
    }

    @Override
    public void onPostMessage(String message)
    {

    }

    /**
     * Returning null makes finishWithSuccess skip savePostToDatabase, so successful posts here are
     * not recorded locally.
     */
    @Override
    public String parsePostId(String json)
    {
        return null;
    }

    @Override
    public String parseError(String json)
    {
        // The substring test avoids parsing every reply as HTML. The element's text loses its
        // "Error: " prefix, so "Error: Flood detected" becomes "Flood detected"; null means no
        // error was found.
        if(json.contains("errormessage"))
        {
            Element data = Jsoup.parse(json).getElementById("errormessage");

            if(data != null)
            {
                String text = data.text();
                return text.replace("Error: ", "");
            }
        }

        return null;
    }

    @Override
    public int getMaxAttachments()
    {
        // Matches both builders, which upload only the first attachment.
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before the sage listener is attached; the listener reads the field at click
        // time, so it also writes into a ThreadEntry restored below.
        postData = new ThreadEntry();

        // Clears whatever the layout put into the name field.
        nameInput.setText("");
        sageCheckBox = (AppCompatCheckBox) findViewById(R.id.sage_checkbox);
        sageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The flag is sent as "sage" = "on" when checked and as an empty string otherwise.
                postData.setSelected(isChecked);
            }
        });

        if(savedInstanceState != null)
        {
            postData = savedInstanceState.getParcelable("chanburauza.key.KEY_PARCELABLE");
            postData = postData == null ? new ThreadEntry() : postData;
        }

        if(isNewThread())
        {
            subjectLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            subjectLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Uses the same key that onCreate reads back.
        bundle.putParcelable("chanburauza.key.KEY_PARCELABLE", postData);
    }

    @Override
    public int getNewThreadLayoutId()
    {
        return R.layout.activity_post_four_twenty_chan;
    }

    @Override
    public int getReplyLayoutId()
    {
        return R.layout.activity_post_four_twenty_chan;
    }

    @Override
    public void collectFormData()
    {
        // buildPostRequest calls this just before building; the subject is read only for new
        // threads, so for replies the stored title stays as it was.
        postData.setLink(commentInput.getText().toString());
        postData.setThumbnailUrl(nameInput.getText().toString());
        if(isNewThread())
        {
            postData.setTitle(subjectInput.getText().toString());
        }
    }

    @Override
    public Request buildNewThreadRequest()
    {
        MultipartBody.Builder builder = createFormBuilder();

        builder.addFormDataPart("board", getBoard());
        // field1 carries the name, field3 the subject, field4 the comment, and "banana" the token
        // fetched in submitPost.
        builder.addFormDataPart("sage", postData.isSelected() ? "on" : "");
        builder.addFormDataPart("field1", postData.getThumbnailUrl());
        builder.addFormDataPart("field3", postData.getTitle());
        builder.addFormDataPart("field4", postData.getLink());
        builder.addFormDataPart("task", "post");
        builder.addFormDataPart("banana", postData.getComment());

        // Only item 0 is uploaded, under its display name, with its content read fully into memory
        // by toRequestBody.
        if(!attachments.getItems().isEmpty())
        {
            builder.addFormDataPart("file", attachments.getItems().get(0).getName(), toRequestBody(Uri.parse(attachments.getItems().get(0).getUri())));
        }

        MultipartBody formBody = builder.build();

        return new Request.Builder()
                .url("https://boards.420chan.org/" + getBoard() + "/taimaba.pl")
                .post(formBody)
                .build();
    }

    @Override
    public Request buildReplyRequest()
    {
        MultipartBody.Builder builder = createFormBuilder();

        builder.addFormDataPart("board", getBoard());
        // The thread is sent as "parent": the parent's post number when it opens the thread,
        // otherwise its resto, so quoting a reply still names the thread.
        builder.addFormDataPart("parent", Post.threadNoOf(getParentPost()));
        // Replies send no subject part (field3); apart from "parent", the other fields match the
        // new-thread form.
        builder.addFormDataPart("sage", postData.isSelected() ? "on" : "");
        builder.addFormDataPart("field1", postData.getThumbnailUrl());
        builder.addFormDataPart("field4", postData.getLink());
        builder.addFormDataPart("task", "post");
        builder.addFormDataPart("banana", postData.getComment());

        if(!attachments.getItems().isEmpty())
        {
            builder.addFormDataPart("file", attachments.getItems().get(0).getName(), toRequestBody(Uri.parse(attachments.getItems().get(0).getUri())));
        }

        MultipartBody formBody = builder.build();

        return new Request.Builder()
                .url("https://boards.420chan.org/" + getBoard() + "/taimaba.pl")
                .post(formBody)
                .build();
    }
}
