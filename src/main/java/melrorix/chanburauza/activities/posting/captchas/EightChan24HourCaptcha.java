package melrorix.chanburauza.activities.posting.captchas;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.Request;

import melrorix.chanburauza.R;

/**
 * The 8chan 24 hour captcha (dnsbls_bypass.php). Same screen as EightChanCaptcha, but the answer is
 * checked by the server at once: {"tor":"<cookie>"} puts the tor cookie into the params and returns
 * them, {"error":"..."} is shown and a new challenge is fetched.
 */
public class EightChan24HourCaptcha extends EightChanCaptcha {

    private static final String BYPASS_URL = "https://8ch.net/dnsbls_bypass.php";

    @Override
    protected String getChallengeUrl() {
        return BYPASS_URL + "?mode=get";
    }

    @Override
    protected int getPromptRes() {
        return R.string.captcha_prompt_24_hour;
    }

    @Override
    protected void submitAnswer(String cookie, String answer) {
        setLoading(true);
        FormBody form = new FormBody.Builder()
                .add("captcha_cookie", cookie)
                .add("captcha_text", answer)
                .build();
        Request request = new Request.Builder()
                .url(BYPASS_URL)
                .post(form)
                .build();
        sendForJson(request, new JsonHandler() {
            @Override
            public void onJson(JSONObject json) {
                String tor = json.optString("tor");
                if (tor.isEmpty()) {
                    showError(json.optString("error", json.toString()));
                    fetchChallenge();
                } else {
                    params.setTorCookie(tor);
                    returnParams();
                }
            }
        });
    }
}
