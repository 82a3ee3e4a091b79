/*
 * Fetches a 4chan captcha token with one button and returns it to the screen that opened this one.
 * It reuses the shared captcha layout and hides the challenge text and the answer field.
 * requestToken disables the button and shows the spinner, then enqueues the request. The OkHttp
 * callback ends in either returnToken or showError, and both switch back to the UI thread. Only
 * showError turns loading off again, so the button stays disabled for as long as a request is
 * outstanding.
 */
package melrorix.chanburauza.activities.posting.captchas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import melrorix.chanburauza.R;
import melrorix.chanburauza.activities.ThemedActivity;
import melrorix.chanburauza.utilities.SharedStore;

/**
 * Gets a captcha token for a 4chan post. The button asks the captcha service for a token; the
 * token goes back to the posting form as EXTRA_CAPTCHA with RESULT_OK. On an error the screen
 * stays, so the user can try again.
 */
public class FourChanCaptcha extends ThemedActivity {

    private Button tokenButton;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha);

        TextView promptText = (TextView) findViewById(R.id.text_view_captcha_prompt);
        promptText.setText(R.string.captcha_prompt_four_chan);
        // No text to type here: the service hands out the token itself.
        findViewById(R.id.text_view_captcha).setVisibility(View.GONE);
        findViewById(R.id.edit_text_captcha).setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_captcha);

        tokenButton = (Button) findViewById(R.id.button_captcha_submit);
        // The submit button of the shared layout is relabelled, because this screen has no answer
        // to submit.
        tokenButton.setText(R.string.captcha_get_token);
        tokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestToken();
            }
        });
    }

    /**
     * Disabling the button while loading stops a second tap from enqueueing a parallel request.
     */
    private void setLoading(boolean loading) {
        tokenButton.setEnabled(!loading);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * GET https://sys.4chan.org/captcha answers {"token":"..."}. The call runs on OkHttp's thread
     * and its result is handed back to the UI thread.
     */
    private void requestToken() {
        setLoading(true);
        Request request = new Request.Builder()
                .url("https://sys.4chan.org/captcha")
                .build();
        SharedStore.getInstance().getStore().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showError(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String body = response.body().string();
                    // A non-2xx reply is reported as its status line, for example "503 Service
                    // Unavailable", and its body is discarded.
                    if (!response.isSuccessful()) {
                        showError(response.code() + " " + response.message());
                        return;
                    }
                    // A JSON object without "token", such as an error object, gives an empty
                    // string and is shown as the raw body. A body that is not a JSON object throws
                    // JSONException instead.
                    String token = new JSONObject(body).optString("token");
                    if (token.isEmpty()) {
                        showError(body);
                    } else {
                        returnToken(token);
                    }
                } catch (IOException | JSONException e) {
                    // Both a failed body read and unparsable JSON end here, and the exception text
                    // becomes the toast message.
                    showError(e.toString());
                }
            }
        });
    }

    private void returnToken(final String token) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent data = new Intent();
                // The posting form has to read the token under this exact key string.
                data.putExtra("chanburauza.intent.extra.EXTRA_CAPTCHA", token);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void showError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A reply that arrives after the user has left the screen is dropped instead of
                // touching the views of a finishing activity.
                if (!isFinishing()) {
                    setLoading(false);
                    Toast.makeText(FourChanCaptcha.this, getString(R.string.captcha_error, message),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
