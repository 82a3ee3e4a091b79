/*
 * Keeps a bookmarked thread's number, board, preview text, file info and counters, plus localId
 * and ownerId, as a mutable bean that Android can pass through a Parcel. fromPost seeds a bookmark
 * from a Post's thread-level fields and leaves the visit and bookkeeping fields at their defaults
 * for later setters. The parcel pair moves every field except localId, and toString prints a debug
 * summary.
 */
package melrorix.chanburauza.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ThreadBookmark implements Parcelable {
    /**
     * Neither written to nor read from the parcel, so a bookmark rebuilt from a Parcel has localId
     * 0.
     */
    private int localId;
    private int ownerId;
    private Long threadNo;
    private String board;
    private String subject;
    private String comment;
    private String fileTime;
    private String fileExt;
    /**
     * Total reply count taken from the post, separate from newReplies, which only its setter
     * fills.
     */
    private int replies;
    private int images;
    private int newReplies;
    /**
     * Boxed so it can stay null until setLastVisit is called; fromPost never sets it.
     */
    private Long lastVisit;
    private int archived;
    private int deleted;

    public ThreadBookmark() {
    }

    /**
     * Copies nine fields, taking threadNo from the post's own postNo rather than from resto;
     * localId, ownerId, newReplies and deleted stay 0 and lastVisit stays null. For a post with
     * postNo 900, replyCount 12 and imageCount 3, the bookmark gets threadNo 900, replies 12 and
     * images 3.
     */
    public static ThreadBookmark fromPost(Post post){
        ThreadBookmark bookmark = new ThreadBookmark();
        bookmark.setThreadNo(post.getPostNo());
        bookmark.setBoard(post.getBoardName());
        bookmark.setFileTime(post.getFileTime());
        bookmark.setSubject(post.getSubject());
        bookmark.setComment(post.getComment());
        bookmark.setFileExt(post.getFileExt());
        bookmark.setReplies(post.getReplyCount());
        bookmark.setImages(post.getImageCount());
        bookmark.setArchived(post.getArchived());
        return bookmark;
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setThreadNo(Long threadNo) {
        this.threadNo = threadNo;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setLastVisit(Long lastVisit) {
        this.lastVisit = lastVisit;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public Long getThreadNo() {
        return threadNo;
    }

    public void setComment(String com) {
        this.comment = com;
    }

    public void setReplies(int reps) {
        this.replies = reps;
    }

    public String getBoard() {
        return board;
    }

    public void setFileTime(String tim) {
        this.fileTime = tim;
    }

    public void setImages(int imgs) {
        this.images = imgs;
    }

    public String getSubject() {
        return subject;
    }

    public void setFileExt(String ext) {
        this.fileExt = ext;
    }

    public void setNewReplies(int newReps) {
        this.newReplies = newReps;
    }

    public String getComment() {
        return comment;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public String getFileTime() {
        return fileTime;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public String getFileExt() {
        return fileExt;
    }

    public int getReplies() {
        return replies;
    }

    public int getImages() {
        return images;
    }

    public int getNewReplies() {
        return newReplies;
    }

    public int getArchived() {
        return archived;
    }

    public int getDeleted() {
        return deleted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Leaves out localId and ownerId, and uses short labels such as no, sub and tim instead of
        // the field names.
        return "ThreadBookmark{" +
                "no=" + threadNo + ", " +
                "board='" + board + '\'' + ", " +
                "sub='" + subject + '\'' + ", " +
                "com='" + comment + '\'' + ", " +
                "tim='" + fileTime + '\'' + ", " +
                "ext='" + fileExt + '\'' + ", " +
                "archived=" + archived + ", " +
                "replies=" + replies + ", " +
                "images=" + images + ", " +
                "new_replies=" + newReplies + ", " +
                "last_visit=" + lastVisit + ", " +
                "deleted=" + deleted +
                "}";
    }

    /**
     * Reads in the order writeToParcel writes, starting with ownerId; localId is not in the
     * stream, so adding it on one side only would shift every later field.
     */
    protected ThreadBookmark(Parcel in) {
        this.ownerId = in.readInt();
        // readValue restores a null threadNo as null rather than 0.
        this.threadNo = (Long) in.readValue(Long.class.getClassLoader());
        this.board = in.readString();
        this.subject = in.readString();
        this.comment = in.readString();
        this.fileTime = in.readString();
        this.fileExt = in.readString();
        this.replies = in.readInt();
        this.images = in.readInt();
        this.newReplies = in.readInt();
        // Same null handling for lastVisit, which may never have been set.
        this.lastVisit = (Long) in.readValue(Long.class.getClassLoader());
        this.archived = in.readInt();
        this.deleted = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ownerId);
        dest.writeValue(this.threadNo);
        dest.writeString(this.board);
        dest.writeString(this.subject);
        dest.writeString(this.comment);
        dest.writeString(this.fileTime);
        dest.writeString(this.fileExt);
        dest.writeInt(this.replies);
        dest.writeInt(this.images);
        dest.writeInt(this.newReplies);
        // writeValue tags a null, so an unset lastVisit can still be written.
        dest.writeValue(this.lastVisit);
        dest.writeInt(this.archived);
        dest.writeInt(this.deleted);
    }

    public static final Parcelable.Creator<ThreadBookmark> CREATOR = new Parcelable.Creator<ThreadBookmark>() {
        @Override
        public ThreadBookmark createFromParcel(Parcel source) {
            return new ThreadBookmark(source);
        }

        @Override
        public ThreadBookmark[] newArray(int size) {
            return new ThreadBookmark[size];
        }
    };
}
