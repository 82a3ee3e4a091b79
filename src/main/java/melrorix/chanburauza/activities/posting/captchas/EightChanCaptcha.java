package melrorix.chanburauza.activities.posting.captchas;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import melrorix.chanburauza.api.model.EightChanParams;
import melrorix.chanburauza.utilities.SharedStore;

/**
 * The 8chan post captcha. It fetches a challenge ({"cookie":"...","captcha":"<text>"}), shows its
 * text, and on submit puts the cookie and the typed answer into the EightChanParams it was given;
 * the params go back under EXTRA_PARCELABLE with RESULT_OK.
 */
public class EightChanCaptcha extends ThemedActivity {

    protected EightChanParams params;
    // The cookie of the challenge on screen; null while none is loaded.
    protected String cookie;

    protected TextView challengeText;
    protected EditText answerInput;
    protected Button submitButton;
    private ProgressBar progressBar;

    /**
     * Called on the UI thread with the JSON object the server answered.
     */
    protected interface JsonHandler {
        void onJson(JSONObject json);
    }

    protected String getChallengeUrl() {
        return "https://8ch.net/8chan-captcha/entrypoint.php?mode=get";
    }

    protected int getPromptRes() {
        return R.string.captcha_prompt_eight_chan;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha);

        params = getIntent().getParcelableExtra("EXTRA_PARCELABLE");
        params = params == null ? new EightChanParams() : params;

        TextView promptText = (TextView) findViewById(R.id.text_view_captcha_prompt);
        promptText.setText(getPromptRes());
        challengeText = (TextView) findViewById(R.id.text_view_captcha);
        answerInput = (EditText) findViewById(R.id.edit_text_captcha);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_captcha);
        submitButton = (Button) findViewById(R.id.button_captcha_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a challenge on screen (the last fetch failed) the button fetches again.
                if (cookie == null) {
                    fetchChallenge();
                } else if (answerInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(EightChanCaptcha.this, R.string.captcha_answer_missing,
                            Toast.LENGTH_SHORT).show();
                } else {
                    submitAnswer(cookie, answerInput.getText().toString().trim());
                }
            }
        });

        fetchChallenge();
    }

    protected void setLoading(boolean loading) {
        submitButton.setEnabled(!loading);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    protected void fetchChallenge() {
        cookie = null;
        challengeText.setText("");
        answerInput.setText("");
        setLoading(true);
        Request request = new Request.Builder()
                .url(getChallengeUrl())
                .build();
        sendForJson(request, new JsonHandler() {
            @Override
            public void onJson(JSONObject json) {
                String newCookie = json.optString("cookie");
                String captcha = json.optString("captcha");
                if (newCookie.isEmpty() || captcha.isEmpty()) {
                    showError(json.optString("error", json.toString()));
                } else {
                    cookie = newCookie;
                    challengeText.setText(captcha);
                    submitButton.setText(R.string.captcha_submit);
                    setLoading(false);
                    answerInput.requestFocus();
                }
            }
        });
    }

    /**
     * The post form sends cookie and answer with the post, so they are only stored here.
     */
    protected void submitAnswer(String cookie, String answer) {
        params.setCaptchaCookie(cookie);
        params.setCaptchaText(answer);
        returnParams();
    }

    protected void returnParams() {
        Intent data = new Intent();
        data.putExtra("EXTRA_PARCELABLE", params);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Runs the call on OkHttp's thread. A reply that parses as a JSON object goes to handler on the
     * UI thread whatever its status; anything else is shown as an error.
     */
    protected void sendForJson(Request request, final JsonHandler handler) {
        SharedStore.getInstance().getStore().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    postError(e.toString());
                    return;
                }
                try {
                    final JSONObject json = new JSONObject(body);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                handler.onJson(json);
                            }
                        }
                    });
                } catch (JSONException e) {
                    postError(response.isSuccessful() ? e.toString()
                            : response.code() + " " + response.message());
                }
            }
        });
    }

    private void postError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    showError(message);
                }
            }
        });
    }

    // UI thread only. Without a challenge the button offers to fetch one again.
    protected void showError(String message) {
        setLoading(false);
        if (cookie == null) {
            submitButton.setText(R.string.retry);
        }
        Toast.makeText(this, getString(R.string.captcha_error, message), Toast.LENGTH_LONG).show();
    }
}
