package melrorix.chanburauza.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Draft record passed between Android components. All eight fields travel in the parcel, so a
 * round trip keeps every value.
 */
public class Draft implements Parcelable {
    private int id;
    private Long createdAt;
    private String title;
    private String url;
    private String body;
    private String author;
    private Long updatedAt;
    private String tag;

    public Draft() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBody() {
        return body;
    }

    public String getAuthor() {
        return author;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // The Long timestamps use writeValue so null survives the round trip. The constructor
        // casts them back with readValue.
        dest.writeValue(this.createdAt);
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.body);
        dest.writeString(this.author);
        dest.writeValue(this.updatedAt);
        dest.writeString(this.tag);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them. A new field has to be added
     * at the same position on both sides, or every later field shifts.
     */
    protected Draft(Parcel in) {
        this.id = in.readInt();
        this.createdAt = (Long) in.readValue(Long.class.getClassLoader());
        this.title = in.readString();
        this.url = in.readString();
        this.body = in.readString();
        this.author = in.readString();
        this.updatedAt = (Long) in.readValue(Long.class.getClassLoader());
        this.tag = in.readString();
    }

    public static final Parcelable.Creator<Draft> CREATOR = new Parcelable.Creator<Draft>() {
        @Override
        public Draft createFromParcel(Parcel source) {
            return new Draft(source);
        }

        @Override
        public Draft[] newArray(int size) {
            return new Draft[size];
        }
    };
}
