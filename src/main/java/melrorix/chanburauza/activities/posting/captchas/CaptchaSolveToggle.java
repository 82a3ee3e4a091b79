package melrorix.chanburauza.activities.posting.captchas;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import melrorix.chanburauza.R;

/**
 * The posting form's captcha button (button_captcha in the activity's layout, so the layout must
 * be set first). A click goes to the given listener, which opens a captcha screen; setSolved
 * shows whether a solved captcha is waiting to be sent.
 */
public class CaptchaSolveToggle {

    private final Button button;

    public CaptchaSolveToggle(Activity activity, View.OnClickListener listener) {
        button = (Button) activity.findViewById(R.id.button_captcha);
        button.setOnClickListener(listener);
        setSolved(false);
    }

    /**
     * A solved captcha disables the button until the post is sent or fails, which sets it back to
     * unsolved.
     */
    public void setSolved(boolean solved) {
        button.setText(solved ? R.string.captcha_solved : R.string.solveCaptcha);
        button.setEnabled(!solved);
    }
}
