/*
 * Prepares new-thread and reply requests for a board host that answers in JSON when json_response
 * is 1, keeping form values in a LainchanPostData that survives recreation. The base class calls
 * collectFormData and then one of the two builders, but this class's submitPost override drops the
 * built request and only shows a dialog saying posting is not supported, so nothing is sent. Up to
 * five files are mapped to the keys file through file5. The reply builder derives the thread
 * number from the parent post and reuses it in the Referer header.
 */
package melrorix.chanburauza.activities.posting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import melrorix.chanburauza.R;
import melrorix.chanburauza.api.model.LainchanPostData;
import melrorix.chanburauza.model.Post;

public class LainchanPostActivity extends PostActivity
{
    /**
     * Holds the form values plus the derived thread number, and is replaced in onCreate when saved
     * state holds one.
     */
    private LainchanPostData postData;
    /**
     * Its text is sent as the "email" form field.
     */
    private EditText optionsInput;

    @Override
    public void onPostFailure(Call call, IOException e)
    {

    }

    @Override
    public void submitPost(Request request)
    {
        // Re-enables the post button that onOptionsItemSelected disabled before calling here,
        // since no network callback will do it; the progress dialog is never shown.
        setPostButtonEnabled(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage("Posting is not yet supported for this chan.");
        builder.setPositiveButton(getString(android.R.string.ok), null);
        builder.create().show();
    }

    @Override
    public void onPostMessage(String message)
    {

    }

    @Override
    public String parsePostId(String json)
    {
        // Returns the "id" field of the JSON reply, or null when the reply is not JSON or lacks
        // the field; a null id makes finishWithSuccess skip the database insert.
        String id = null;

        try
        {
            JSONObject object = new JSONObject(json);
            id = (String) object.get("id");
        }
        catch (JSONException e)
        {
            melrorix.chanburauza.utilities.LogUtils.logInfo(e.toString());
        }

        return id;
    }

    @Override
    public String parseError(String json)
    {
        try
        {
            // A reply with no "error" key, or one that is not JSON, yields null, meaning no error.
            JSONObject object = new JSONObject(json);
            if(object.has("error"))
            {
                return (String) object.get("error");
            }
        }
        catch (JSONException e)
        {
            melrorix.chanburauza.utilities.LogUtils.logInfo(e.toString());
        }

        return null;
    }

    @Override
    public int getMaxAttachments()
    {
        // Five matches the five form keys used by both builders.
        return 5;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only delegates to the base class, which adds a picked file for request code 3.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        postData = new LainchanPostData();

        optionsInput = (EditText) findViewById(R.id.edit_text_options);

        if(savedInstanceState != null)
        {
            // A missing entry falls back to a fresh object, so later getters never run on null.
            postData = savedInstanceState.getParcelable("chanburauza.key.KEY_PARCELABLE");
            postData = postData == null ? new LainchanPostData() : postData;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        bundle.putParcelable("chanburauza.key.KEY_PARCELABLE", postData);
    }

    @Override
    public int getNewThreadLayoutId()
    {
        return R.layout.activity_post_lainchan;
    }

    @Override
    public int getReplyLayoutId()
    {
        return R.layout.activity_post_lainchan;
    }

    @Override
    public void collectFormData()
    {
        // The subject is read only for new threads.
        postData.setBody(commentInput.getText().toString());
        postData.setName(nameInput.getText().toString());
        postData.setEmail(optionsInput.getText().toString());
        if(isNewThread())
        {
            postData.setSubject(subjectInput.getText().toString());
        }
    }

    @Override
    public Request buildNewThreadRequest()
    {
        MultipartBody.Builder builder = createFormBuilder();

        builder.addFormDataPart("post", "Post");
        // New threads send "page" = "1" and a subject; replies omit both and send "thread"
        // instead.
        builder.addFormDataPart("page", "1");
        builder.addFormDataPart("json_response", "1");
        builder.addFormDataPart("subject", postData.getSubject());
        builder.addFormDataPart("board", getBoard());
        builder.addFormDataPart("email", postData.getEmail());
        builder.addFormDataPart("body", postData.getBody());
        builder.addFormDataPart("name", postData.getName());

        if(!attachments.getItems().isEmpty())
        {
            String[] keys = new String[]{"file", "file2", "file3", "file4", "file5"};
            // Attachment i goes under keys[i], so three files use file, file2 and file3; if there
            // are more attachments than keys, none are added.
            if(attachments.getCount() <= keys.length)
            {
                for(int i = 0; i < attachments.getCount(); i++)
                {
                    builder.addFormDataPart(keys[i], attachments.getItems().get(i).getName(), toRequestBody(Uri.parse(attachments.getItems().get(i).getUri())));
                }
            }
        }

        MultipartBody formBody = builder.build();

        return new Request.Builder()
                .header("Referer", "https://lainchan.org/" + Uri.encode(getBoard()) + "/index.html")
                .header("Origin", "https://lainchan.org")
                .url("https://lainchan.org/post.php")
                .post(formBody)
                .build();
    }

    @Override
    public Request buildReplyRequest()
    {
        MultipartBody.Builder builder = createFormBuilder();
        Post post = getParentPost();

        // Post.isOpener decides which parent value names the thread. The same value goes into
        // "thread" and into the res/<thread>.html Referer.
        if(Post.isOpener(post))
        {
            // For example, replying to the opener numbered 100 gives "100". Replying to a reply
            // whose resto is 100 also gives "100", and the Referer then ends in /res/100.html.
            postData.setThread(String.valueOf(post.getPostNo()));
        }
        else
        {
            postData.setThread(String.valueOf(post.getResto()));
        }

        builder.addFormDataPart("post", "Post");
        builder.addFormDataPart("json_response", "1");
        builder.addFormDataPart("board", getBoard());
        builder.addFormDataPart("thread", postData.getThread());
        builder.addFormDataPart("email", postData.getEmail());
        builder.addFormDataPart("body", postData.getBody());
        builder.addFormDataPart("name", postData.getName());

        if(!attachments.getItems().isEmpty())
        {
            String[] keys = new String[]{"file", "file2", "file3", "file4", "file5"};
            if(attachments.getCount() <= keys.length)
            {
                for(int i = 0; i < attachments.getCount(); i++)
                {
                    builder.addFormDataPart(keys[i], attachments.getItems().get(i).getName(), toRequestBody(Uri.parse(attachments.getItems().get(i).getUri())));
                }
            }
        }

        MultipartBody formBody = builder.build();

        return new Request.Builder()
                .header("Referer", "https://lainchan.org/" + Uri.encode(getBoard())
                        + "/res/" + postData.getThread() + ".html")
                .header("Origin", "https://lainchan.org")
                .url("https://lainchan.org/post.php")
                .post(formBody)
                .build();
    }
}
