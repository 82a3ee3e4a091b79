package melrorix.chanburauza.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Form fields of one 4chan post. Every field starts empty rather than null, because each one is
 * added to the multipart form as is. The Parcel constructor reads in writeToParcel's order.
 */
public class FourChanParams implements Parcelable {

    protected String captcha = "";
    protected String comment = "";
    protected String name = "";
    protected String email = "";
    protected String subject = "";
    protected String resto = "";

    public FourChanParams() {
    }

    protected FourChanParams(Parcel in) {
        captcha = in.readString();
        comment = in.readString();
        name = in.readString();
        email = in.readString();
        subject = in.readString();
        resto = in.readString();
    }

    // The captcha token; empty while no captcha is solved.
    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    // The thread number a reply goes to.
    public String getResto() {
        return resto;
    }

    public void setResto(String resto) {
        this.resto = resto;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(captcha);
        dest.writeString(comment);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(subject);
        dest.writeString(resto);
    }

    public static final Creator<FourChanParams> CREATOR = new Creator<FourChanParams>() {
        @Override
        public FourChanParams createFromParcel(Parcel in) {
            return new FourChanParams(in);
        }

        @Override
        public FourChanParams[] newArray(int size) {
            return new FourChanParams[size];
        }
    };
}
