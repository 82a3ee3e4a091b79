package melrorix.chanburauza.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Form fields of one 8chan post, with the captcha cookie and text and the tor cookie of the 24
 * hour captcha. Every field starts empty rather than null, because each one is added to the
 * multipart form or the Cookie header as is. The Parcel constructor reads in writeToParcel's order.
 */
public class EightChanParams implements Parcelable {

    protected String comment = "";
    protected String name = "";
    protected String email = "";
    protected String embed = "";
    protected String subject = "";
    protected String threadId = "";
    protected String captchaCookie = "";
    protected String captchaText = "";
    protected String torCookie = "";

    public EightChanParams() {
    }

    protected EightChanParams(Parcel in) {
        comment = in.readString();
        name = in.readString();
        email = in.readString();
        embed = in.readString();
        subject = in.readString();
        threadId = in.readString();
        captchaCookie = in.readString();
        captchaText = in.readString();
        torCookie = in.readString();
    }

    /**
     * Clears the cookie and text of the solved captcha, which the server takes only once. The tor
     * cookie of the 24 hour captcha is kept.
     */
    public void resetCaptcha() {
        captchaCookie = "";
        captchaText = "";
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // The options box is sent as the email field, so options and email are one value.
    public String getEmail() {
        return email;
    }

    public void setOptions(String options) {
        this.email = options;
    }

    public String getEmbed() {
        return embed;
    }

    public void setEmbed(String embed) {
        this.embed = embed;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getCaptchaCookie() {
        return captchaCookie;
    }

    public void setCaptchaCookie(String captchaCookie) {
        this.captchaCookie = captchaCookie;
    }

    public String getCaptchaText() {
        return captchaText;
    }

    public void setCaptchaText(String captchaText) {
        this.captchaText = captchaText;
    }

    public String getTorCookie() {
        return torCookie;
    }

    public void setTorCookie(String torCookie) {
        this.torCookie = torCookie;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(comment);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(embed);
        dest.writeString(subject);
        dest.writeString(threadId);
        dest.writeString(captchaCookie);
        dest.writeString(captchaText);
        dest.writeString(torCookie);
    }

    public static final Creator<EightChanParams> CREATOR = new Creator<EightChanParams>() {
        @Override
        public EightChanParams createFromParcel(Parcel in) {
            return new EightChanParams(in);
        }

        @Override
        public EightChanParams[] newArray(int size) {
            return new EightChanParams[size];
        }
    };
}
