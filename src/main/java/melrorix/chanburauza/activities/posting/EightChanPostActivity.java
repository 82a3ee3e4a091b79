/*
 * Posts new threads and replies as multipart form requests, keeping all text and captcha values in
 * one EightChanParams object. collectFormData copies the inputs into that object.
 * buildNewThreadRequest and buildReplyRequest read it back, along with the board and up to five
 * attachments, to build the form and its headers. The captcha toggle offers two captcha screens,
 * and their result under request code 4 replaces postParams and marks the captcha solved, while a
 * failed request or any server message resets it. postParams is saved across recreation, and on
 * restore the solved mark comes from its tor cookie or captcha text.
 */
package melrorix.chanburauza.activities.posting;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.posting.captchas.CaptchaSolveToggle;
import melrorix.chanburauza.activities.posting.captchas.EightChan24HourCaptcha;
import melrorix.chanburauza.activities.posting.captchas.EightChanCaptcha;
import melrorix.chanburauza.api.model.EightChanParams;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.LogUtils;
import melrorix.chanburauza.utilities.MediaUtils;

public class EightChanPostActivity extends PostActivity {

    /**
     * Labels for the captcha chooser. Index 0 opens EightChanCaptcha and index 1 opens
     * EightChan24HourCaptcha, so this order must match the switch in onCreate.
     */
    public static final CharSequence[] captchaOptions = {"CAPTCHA", "24 Hour CAPTCHA"};
    private EditText optionsEditText;
    private EditText embedEditText;
    private CaptchaSolveToggle captchaHelper;
    private EightChanParams postParams;

    /**
     * Replaces errors that mention the dnsbls_bypass.php or entrypoint.php page with readable
     * advice. Any other text is returned unchanged.
     */
    private String normalizeErrorMessage(String error) {
        if (error.contains("dnsbls_bypass.php")) {
            error = "Solve the 24 Hour CAPTCHA.";
        } else if (error.contains("entrypoint.php")) {
            error = "You seem to have mistyped the verification, or your CAPTCHA expired. Please fill it out again.";
        }
        return error;
    }

    @Override
    public void onPostFailure(Call call, IOException e) {
        // After a failed request the captcha values are cleared and the toggle shows unsolved, so
        // the next attempt needs a new solve. This work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                postParams.resetCaptcha();
                captchaHelper.setSolved(false);
            }
        });
    }

    @Override
    public void onPostMessage(String message) {
        // Any server message also uses up the captcha. The values are cleared and the toggle shows
        // unsolved, on the calling thread.
        postParams.resetCaptcha();
        captchaHelper.setSolved(false);
    }

    @Override
    public String parsePostId(String message) {
        // Reads the id field from a JSON response, so {"id":"123"} gives "123". Invalid JSON or a
        // missing id is logged and yields null.
        String retValue = null;
        try {
            JSONObject object = new JSONObject(message);
            retValue = object.getString("id");
        } catch (JSONException e) {
            LogUtils.logInfo(e.toString());
        }
        return retValue;
    }


    @Override
    public String parseError(String message) {
        // Raw text that mentions either captcha page is normalized whole, before any JSON parsing.
        // Otherwise only the JSON error field is normalized, so {"error":"Flood"} gives "Flood".
        // The result is null when there is no error field or the text is not JSON.
        String error = null;
        if (message.contains("dnsbls_bypass.php") || message.contains("entrypoint.php")) {
            error = normalizeErrorMessage(message);
        } else {
            try {
                JSONObject object = new JSONObject(message);
                if (object.has("error")) {
                    error = object.getString("error");
                    error = normalizeErrorMessage(error);
                }
            } catch (JSONException e) {
                LogUtils.logInfo(e.toString());
            }
        }
        return error;
    }

    @Override
    public int getMaxAttachments() {
        // Matches the five form part names, file through file5, used when the requests are built.
        return 5;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 4 is the captcha screen started from the chooser. Its result carries a whole
        // EightChanParams that replaces postParams, and then the toggle shows solved. super runs
        // first.
        if (resultCode == RESULT_OK && requestCode == 4) {
            postParams = data.getParcelableExtra(
                    "EXTRA_PARCELABLE"
            );
            captchaHelper.setSolved(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clicking the toggle opens a chooser between the two captcha screens. postParams is read
        // when an option is picked, so the screen gets the object as it is at that moment.
        captchaHelper = new CaptchaSolveToggle(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(EightChanPostActivity.this);
                builder.setTitle(getString(R.string.solveCaptcha));
                builder.setItems(captchaOptions,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                // The captcha screen receives the current params under
                                // EXTRA_PARCELABLE, and onActivityResult reads its result back
                                // under the same key.
                                intent.putExtra("EXTRA_PARCELABLE", postParams);
                                switch (which) {
                                    case 0:
                                        intent.setClass(EightChanPostActivity.this, EightChanCaptcha.class);
                                        break;
                                    case 1:
                                        intent.setClass(EightChanPostActivity.this, EightChan24HourCaptcha.class);
                                        break;
                                }
                                startActivityForResult(intent, 4);
                            }
                        }
                );
                builder.setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
                builder.create().show();
            }
        });
        // A fresh params object is the default. A saved state replaces it, and a new one is used
        // again if the saved value is missing.
        postParams = new EightChanParams();
        optionsEditText = (EditText) findViewById(R.id.edit_text_options);
        embedEditText = (EditText) findViewById(R.id.edit_text_embed);
        if (savedInstanceState != null) {
            postParams = savedInstanceState.getParcelable("chanburauza.key.KEY_PARCELABLE");
            postParams = postParams == null ? new EightChanParams() : postParams;
            // Restored params count as solved when they hold a non-empty tor cookie or captcha
            // text.
            captchaHelper.setSolved(MediaUtils.isNotEmpty(postParams.getTorCookie()) || MediaUtils.isNotEmpty(postParams.getCaptchaText()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back, so form and captcha values survive
        // recreation.
        outState.putParcelable("chanburauza.key.KEY_PARCELABLE", postParams);
    }

    @Override
    public int getNewThreadLayoutId() {
        return R.layout.activity_post_eight_chan;
    }

    @Override
    public int getReplyLayoutId() {
        return R.layout.activity_post_eight_chan;
    }

    @Override
    public void collectFormData() {
        postParams.setComment(commentInput.getText().toString());
        postParams.setName(nameInput.getText().toString());
        postParams.setOptions(optionsEditText.getText().toString());
        postParams.setEmbed(embedEditText.getText().toString());
        if (isNewThread()) {
            postParams.setSubject(subjectInput.getText().toString());
        }
    }

    @Override
    public Request buildNewThreadRequest() {
        MultipartBody.Builder builder = createFormBuilder();
        builder.addFormDataPart("post", "New Thread");
        builder.addFormDataPart("page", "1");
        builder.addFormDataPart("json_response", "1");
        builder.addFormDataPart("subject", postParams.getSubject());
        builder.addFormDataPart("board", getBoard());
        builder.addFormDataPart("email", postParams.getEmail());
        builder.addFormDataPart("name", postParams.getName());
        builder.addFormDataPart("body", postParams.getComment());
        builder.addFormDataPart("captcha_cookie", postParams.getCaptchaCookie());
        builder.addFormDataPart("captcha_text", postParams.getCaptchaText());
        builder.addFormDataPart("embed", postParams.getEmbed());
        // Attachments go in order under file, file2 and so on up to file5, so three attachments
        // use file, file2 and file3. With more than five, none are added.
        if (!attachments.getItems().isEmpty()) {
            String[] formData = new String[]{"file", "file2", "file3", "file4", "file5"};
            if (attachments.size() <= formData.length) {
                for (int x = 0; x < attachments.size(); x++) {
                    builder.addFormDataPart(formData[x], attachments.getItems().get(x).getFileName(), toRequestBody(Uri.parse(attachments.getItems().get(x).getUri())));
                }
            }
        }
        MultipartBody postData = builder.build();
        // The post carries Cookie, Referer and Origin headers, and for a new thread the Referer
        // names the board's index page.
        Request request = new Request.Builder()
                .header("Cookie", "tor=" + postParams.getTorCookie())
                .header("Referer", "http://8ch.net/" + getBoard() + "/index.html")
                .header("Origin", "https://8ch.net")
                .url("https://sys.8ch.net/post.php")
                .post(postData)
                .build();
        return request;
    }

    @Override
    public Request buildReplyRequest() {
        MultipartBody.Builder builder = createFormBuilder();
        Post post = getParentPost();
        // Same rule as opening a post in the browser: the post number of an opener, otherwise its
        // resto.
        if (Post.isOpener(post)) {
            postParams.setThreadId(String.valueOf(post.getPostNo()));
        } else {
            postParams.setThreadId(String.valueOf(post.getResto()));
        }
        // Same fields as the new-thread form, except that post is New Reply, thread replaces
        // subject and page is not sent.
        builder.addFormDataPart("post", "New Reply");
        builder.addFormDataPart("json_response", "1");
        builder.addFormDataPart("board", getBoard());
        builder.addFormDataPart("thread", postParams.getThreadId());
        builder.addFormDataPart("email", postParams.getEmail());
        builder.addFormDataPart("name", postParams.getName());
        builder.addFormDataPart("body", postParams.getComment());
        builder.addFormDataPart("captcha_cookie", postParams.getCaptchaCookie());
        builder.addFormDataPart("captcha_text", postParams.getCaptchaText());
        builder.addFormDataPart("embed", postParams.getEmbed());
        if (!attachments.getItems().isEmpty()) {
            String[] formData = new String[]{"file", "file2", "file3", "file4", "file5"};
            if (attachments.size() <= formData.length) {
                for (int x = 0; x < attachments.size(); x++) {
                    builder.addFormDataPart(formData[x], attachments.getItems().get(x).getFileName(), toRequestBody(Uri.parse(attachments.getItems().get(x).getUri())));
                }
            }
        }
        MultipartBody postData = builder.build();
        // threadId was set above, so here the Referer names the thread's own page.
        Request request = new Request.Builder()
                .header("Cookie", "tor=" + postParams.getTorCookie())
                .header("Referer", "http://8ch.net/" + getBoard() + "/res/" + postParams.getThreadId() + ".html")
                .header("Origin", "https://8ch.net")
                .url("https://sys.8ch.net/post.php")
                .post(postData)
                .build();
        return request;
    }
}
