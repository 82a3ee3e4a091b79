/*
 * Stores a saved thread reference as a mutable bean with getters and setters: a local id, thread
 * number, board, subject, comment, file time, a time value and file extension. It packs these into
 * a Parcel and back so Android can hand the object between components.
 */
package melrorix.chanburauza.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A visited thread's history entry, passed between Android components. All eight fields travel
 * in the parcel, so a round trip keeps every value.
 */
public class Draft implements Parcelable {
    private int id;
    private Long threadNo;
    private String board;
    private String subject;
    private String comment;
    private String fileTime;
    private Long time;
    private String fileExt;

    /**
     * Leaves id at 0 and every other field null.
     */
    public Draft() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setThreadNo(Long threadNo) {
        this.threadNo = threadNo;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public Long getThreadNo() {
        return threadNo;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBoard() {
        return board;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSubject() {
        return subject;
    }

    public void setFileTime(String fileTime) {
        this.fileTime = fileTime;
    }

    public String getComment() {
        return comment;
    }

    public String getFileTime() {
        return fileTime;
    }

    public Long getTime() {
        return time;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public String getFileExt() {
        return fileExt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // writeValue records a type tag before the value, so a null threadNo can be written, which
        // writeLong with its primitive argument could not do.
        dest.writeValue(this.threadNo);
        dest.writeString(this.board);
        dest.writeString(this.subject);
        dest.writeString(this.comment);
        dest.writeString(this.fileTime);
        dest.writeValue(this.time);
        dest.writeString(this.fileExt);
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: id first as a plain int, then
     * threadNo, board, subject, comment, fileTime, time and fileExt.
     */
    protected Draft(Parcel in) {
        this.id = in.readInt();
        // readValue returns the tagged object, a Long or null, so the cast keeps a missing thread
        // number as null instead of 0.
        this.threadNo = (Long) in.readValue(Long.class.getClassLoader());
        this.board = in.readString();
        this.subject = in.readString();
        this.comment = in.readString();
        this.fileTime = in.readString();
        // Same as threadNo: a null time written with writeValue comes back as null.
        this.time = (Long) in.readValue(Long.class.getClassLoader());
        this.fileExt = in.readString();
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
