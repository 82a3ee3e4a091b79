/*
 * Posts new threads and replies as multipart form requests whose values are held in a
 * FourChanParams object. collectFormData fills that object from the inputs. buildNewThreadRequest
 * and buildReplyRequest then read it back, along with the board and at most one attachment. The
 * captcha toggle starts FourChanCaptcha under request code 4, and its answer is stored in
 * postParams and sent as g-recaptcha-response, while a failure or any server message clears it.
 * parsePostId and parseError pull the post number and error text out of the response by fixed text
 * markers.
 */
package melrorix.chanburauza.activities.posting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;

import java.io.IOException;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.posting.captchas.CaptchaSolveToggle;
import melrorix.chanburauza.activities.posting.captchas.FourChanCaptcha;
import melrorix.chanburauza.api.model.FourChanParams;
import melrorix.chanburauza.model.Post;
import melrorix.chanburauza.utilities.LogUtils;
import melrorix.chanburauza.utilities.MediaUtils;

public class FourChanPostActivity extends PostActivity {

    private EditText optionsEditText;
    private FourChanParams postParams;
    private CaptchaSolveToggle captchaHelper;

    @Override
    public void onPostFailure(Call call, IOException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After a failed request the captcha answer is cleared and the toggle shows
                // unsolved, so the next attempt needs a new solve. This work is posted to the UI
                // thread.
                postParams.setCaptcha("");
                captchaHelper.setSolved(false);
            }
        });
    }

    @Override
    public void onPostMessage(String message) {
        // Any server message also uses up the answer, and it is cleared on the calling thread.
        postParams.setCaptcha("");
        captchaHelper.setSolved(false);
    }

    @Override
    public String parsePostId(String message) {
        String retValue = null;
        try {
            // Takes the text after 1;URL=, then the text after ,no:, then the text before " -->".
            // For example, "1;URL=x <!-- thread:10,no:20 -->" gives "20". A missing marker throws
            // IndexOutOfBoundsException, which is caught and yields null.
            retValue = message.split("1;URL=")[1].split(",no:")[1].split(" -->")[0];
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            ;
        }
        return retValue;
    }


    @Override
    public String parseError(String message) {
        String error = null;
        // Only responses that contain "errmsg" are searched. The error is the text between "Error:
        // " and the first "</span><br><br>" found from errmsg onward, so "Error: Bad
        // file.</span><br><br>" gives "Bad file.". A missing end marker throws, which is caught
        // and leaves null.
        if (message.contains("\"errmsg\"")) {
            try {
                int end;
                String outer = message.substring(message.indexOf("\"errmsg\""), message.length());
                int start = outer.indexOf("Error: ");
                end = outer.indexOf("</span><br><br>");
                error = outer.substring(start + "Error: ".length(), end);
            } catch (StringIndexOutOfBoundsException e) {
                LogUtils.logInfo(e.toString());
            }
        }
        return error;
    }

    @Override
    public int getMaxAttachments() {
        // Only the first attachment is sent, under upfile.
        return 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 4 returns the captcha answer string, which the next request sends as
        // g-recaptcha-response.
        if (resultCode == RESULT_OK && requestCode == 4) {
            String captcha = data.getStringExtra(
                    "chanburauza.intent.extra.EXTRA_CAPTCHA"
            );
            postParams.setCaptcha(captcha);
            captchaHelper.setSolved(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        optionsEditText = (EditText) findViewById(R.id.edit_text_options);
        postParams = new FourChanParams();
        captchaHelper = new CaptchaSolveToggle(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FourChanPostActivity.this, FourChanCaptcha.class);
                startActivityForResult(intent, 4);
            }
        });
        if (savedInstanceState != null) {
            postParams = savedInstanceState.getParcelable("chanburauza.key.KEY_PARCELABLE");
            postParams = postParams == null ? new FourChanParams() : postParams;
            // Restored params count as solved when their captcha is non-empty.
            captchaHelper.setSolved(MediaUtils.isNotEmpty(postParams.getCaptcha()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("chanburauza.key.KEY_PARCELABLE", postParams);
    }

    @Override
    public int getNewThreadLayoutId() {
        return R.layout.activity_post_four_chan;
    }

    @Override
    public int getReplyLayoutId() {
        return R.layout.activity_post_four_chan;
    }

    @Override
    public void collectFormData() {
        postParams.setComment(commentInput.getText().toString());
        postParams.setName(nameInput.getText().toString());
        // The options input is sent as the email field.
        postParams.setEmail(optionsEditText.getText().toString());
        if (isNewThread()) {
            postParams.setSubject(subjectInput.getText().toString());
        }
    }

    @Override
    public Request buildNewThreadRequest() {
        MultipartBody.Builder builder = createFormBuilder();
        builder.addFormDataPart("mode", "regist");
        builder.addFormDataPart("name", postParams.getName());
        builder.addFormDataPart("email", postParams.getEmail());
        builder.addFormDataPart("com", postParams.getComment());
        builder.addFormDataPart("sub", postParams.getSubject());
        if (!attachments.getItems().isEmpty()) {
            builder.addFormDataPart("upfile", attachments.getItems().get(0).getFileName(), toRequestBody(Uri.parse(attachments.getItems().get(0).getUri())));
        }
        builder.addFormDataPart("g-recaptcha-response", postParams.getCaptcha());
        MultipartBody postData = builder.build();
        Request request = new Request.Builder()
                .url("https://sys.4chan.org/" + getBoard() + "/post")
                .post(postData)
                .build();
        return request;
    }

    @Override
    public Request buildReplyRequest() {
        MultipartBody.Builder builder = createFormBuilder();
        builder.addFormDataPart("mode", "regist");
        builder.addFormDataPart("name", postParams.getName());
        builder.addFormDataPart("email", postParams.getEmail());
        builder.addFormDataPart("com", postParams.getComment());
        Post post = getParentPost();
        // Every field except resto and the subject matches the new-thread form, and resto is sent
        // after the comment.
        if (Post.isOpener(post)) {
            // The parent's post number is used when it opens the thread, otherwise its resto.
            postParams.setResto(String.valueOf(post.getPostNo()));
        } else {
            postParams.setResto(String.valueOf(post.getResto()));
        }
        builder.addFormDataPart("resto", postParams.getResto());
        if (!attachments.getItems().isEmpty()) {
            builder.addFormDataPart("upfile", attachments.getItems().get(0).getFileName(), toRequestBody(Uri.parse(attachments.getItems().get(0).getUri())));
        }
        builder.addFormDataPart("g-recaptcha-response", postParams.getCaptcha());
        MultipartBody postData = builder.build();
        Request request = new Request.Builder()
                .url("https://sys.4chan.org/" + getBoard() + "/post")
                .post(postData)
                .build();
        return request;
    }
}
