/*
 * Holds one thread item's display data (title, link, file URLs, file details, comment and a
 * selection flag) and can be passed through a Parcel. The parcel constructor reads fields in
 * exactly the order writeToParcel writes them, so any added field must go into both at the same
 * position.
 */
package melrorix.chanburauza.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ThreadEntry implements Parcelable {

    protected String title;
    protected String link;
    protected String fullUrl;
    protected String thumbnailUrl;
    protected boolean selected;

    protected String extension;
    protected String fileSize;
    protected String fileName;

    protected String comment;

    /**
     * Starts most text fields as empty strings so callers can read them without null checks; link,
     * fileSize and fileName stay null.
     */
    public ThreadEntry() {
        title = "";
        fullUrl = "";
        thumbnailUrl = "";
        selected = false;
        extension = "";
        comment = "";
    }

    /**
     * Must mirror writeToParcel field for field; one mismatch shifts every later value into the
     * wrong field.
     */
    protected ThreadEntry(Parcel in) {
        title = in.readString();
        link = in.readString();
        fullUrl = in.readString();
        thumbnailUrl = in.readString();
        // The boolean travels as one byte, written as 1 or 0; any non-zero byte reads back as
        // true.
        selected = in.readByte() != 0;

        extension = in.readString();

        fileSize = in.readString();
        fileName = in.readString();

        comment = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public String getComment() {

        return comment;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(link);
        dest.writeString(fullUrl);
        dest.writeString(thumbnailUrl);
        dest.writeByte((byte) (selected ? 1 : 0));

        dest.writeString(extension);

        dest.writeString(fileSize);
        dest.writeString(fileName);

        dest.writeString(comment);
    }

    /**
     * Parcelable requires this static field; the platform uses it to rebuild single entries and
     * arrays of entries.
     */
    public static final Creator<ThreadEntry> CREATOR = new Creator<ThreadEntry>() {
        @Override
        public ThreadEntry createFromParcel(Parcel in) {
            return new ThreadEntry(in);
        }

        @Override
        public ThreadEntry[] newArray(int size) {
            return new ThreadEntry[size];
        }
    };
}
