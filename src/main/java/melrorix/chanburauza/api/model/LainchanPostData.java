/*
 * Holds one lainchan post's body, name, email, subject and target thread as plain strings with
 * getters and setters. Instances cross between Android components as a Parcelable, rebuilt through
 * CREATOR. Any new field has to be written and read at the same position in both writeToParcel and
 * the Parcel constructor, or every later field shifts.
 */
package melrorix.chanburauza.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Form fields of one lainchan post. Every field starts empty rather than null, because each one is
 * added to the multipart form as is. The Parcel constructor reads in writeToParcel's order.
 */
public class LainchanPostData implements Parcelable {

    protected String body = "";
    protected String name = "";
    protected String email = "";
    protected String subject = "";
    protected String thread = "";

    public LainchanPostData() {
    }

    /**
     * A field that was written as null comes back as null here, not as the empty default.
     */
    protected LainchanPostData(Parcel in) {
        body = in.readString();
        name = in.readString();
        email = in.readString();
        subject = in.readString();
        thread = in.readString();
    }

    public String getBody() {
        return body;
    }

    /**
     * None of the setters checks for null, so setBody(null) replaces the empty default.
     */
    public void setBody(String body) {
        this.body = body;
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
    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(body);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(subject);
        dest.writeString(thread);
    }

    /**
     * Android finds this field by name when unparcelling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<LainchanPostData> CREATOR = new Creator<LainchanPostData>() {
        @Override
        public LainchanPostData createFromParcel(Parcel in) {
            return new LainchanPostData(in);
        }

        @Override
        public LainchanPostData[] newArray(int size) {
            return new LainchanPostData[size];
        }
    };
}
