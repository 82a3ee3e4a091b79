package melrorix.chanburauza.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file picked for a post: its display name, its size already formatted for display, and its
 * content URI as a string. The Parcel constructor reads in writeToParcel's order.
 */
public class Attachment implements Parcelable {

    protected String name;
    protected String size;
    protected String uri;

    public Attachment() {
    }

    protected Attachment(Parcel in) {
        name = in.readString();
        size = in.readString();
        uri = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // Same value as getName: the file name sent with the upload.
    public String getFileName() {
        return getName();
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(size);
        dest.writeString(uri);
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
