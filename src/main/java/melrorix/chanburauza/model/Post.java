/*
 * Models a single board post with its text, file metadata, thread counters and two nested lists of
 * posts, and carries it between Android components through a Parcel. Static helpers work on lists
 * of posts: they diff two lists by post number, keep only posts with a media file, or build
 * trimmed copies that hold a subset of fields. Thread identity comes from resto, where a reading
 * of 0 marks the thread opener, and threadNoOf turns either case into a thread number string. The
 * parcel constructor and writeToParcel must keep the same field order, nested lists included.
 */
package melrorix.chanburauza.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.utilities.MediaUtils;

public class Post implements Parcelable {
    /**
     * Starts as an empty list so writeToParcel and the parcel constructor can use it without a
     * null check; setReplies can replace it.
     */
    protected List<Post> replies = new ArrayList<>();
    /**
     * Starts empty; the copy helpers read only this one level, so children of children are
     * skipped.
     */
    protected List<Post> children = new ArrayList<>();
    protected Long postNo;
    protected String name;
    protected String subject;
    protected String comment;
    protected String fileName;
    protected String fileExt;
    protected int width;
    protected int height;
    protected int thumbWidth;
    protected int thumbHeight;
    protected String fileTime;
    protected Long time;
    protected Long fileSize;
    /**
     * Number of the thread this post replies to; null or 0 marks an opener through getResto.
     */
    protected Long resto;
    protected int deletedReplies;
    protected int deletedImages;
    protected int uniqueIps;
    protected int replyCount;
    protected int imageCount;
    protected int archived;
    protected int replyLimit;
    protected int hidden;
    protected String boardTag;
    protected String country;
    protected String countryName;
    protected Long lastReplyTime;
    protected String boardName;
    protected int quoteCount;

    public Post() {
    }

    // Posts of newPosts that are not in oldPosts, compared by post number
    public static List<Post> difference(List<Post> oldPosts, List<Post> newPosts) {
        // Both lists are copied so the caller's lists stay untouched, since removeAll changes the
        // list it is called on.
        List<Post> oldPostsList = new ArrayList<>(oldPosts);
        List<Post> newPostsList = new ArrayList<>(newPosts);
        // removeAll matches through Post.equals, which compares postNo, so old [1,2,3] and new
        // [2,3,4] give [4].
        newPostsList.removeAll(oldPostsList);
        return newPostsList;
    }

    /**
     * A post opens its thread only when resto reads as 0. Because getResto turns null into 0, a
     * post whose resto was never set counts as an opener.
     */
    public static boolean isOpener(Post post){
        return post.getResto().equals(0L);
    }

    /**
     * Flattens posts and their direct children into one list of copyPost copies, keeping each only
     * when MediaUtils.isNonYoutubeMedia accepts its file extension. A parent comes before its
     * children, and a parent without a matching file can still add its children. Empty input gives
     * an empty list.
     */
    public static List<Post> copyWithFiles(List<Post> posts){
        List<Post> subset = new ArrayList<>();
        for (Post post : posts) {
            if (MediaUtils.isNonYoutubeMedia(post.getFileExt())) {
                subset.add(copyPost(post));
            }
            for (Post child : post.getChildren()) {
                if (MediaUtils.isNonYoutubeMedia(child.getFileExt())) {
                    subset.add(copyPost(child));
                }
            }
        }
        return subset;
    }

    /**
     * Copies only the file fields, postNo and boardName; resto stays null, so every copy reads as
     * an opener through isOpener, and the copy's replies and children start empty.
     */
    public static Post copyPost(Post post){
        Post postMock = new Post();
        postMock.setFileExt(post.getFileExt());
        postMock.setFileName(post.getFileName());
        postMock.setHeight(post.getHeight());
        postMock.setWidth(post.getWidth());
        postMock.setPostNo(post.getPostNo());
        postMock.setBoardName(post.getBoardName());
        postMock.setFileTime(post.getFileTime());
        postMock.setFileSize(post.getFileSize());
        return postMock;
    }

    /**
     * Same walk as copyWithFiles, but the filter is MediaUtils.isMediaFile and each kept post is
     * built by copyLight, so copies carry text, time and resto rather than dimensions and file
     * name.
     */
    public static List<Post> copyWithThumbs(List<Post> posts){
        List<Post> subset = new ArrayList<>();
        for (Post post : posts) {
            if (MediaUtils.isMediaFile(post.getFileExt())) {
                subset.add(copyLight(post));
            }
            for (Post child : post.getChildren()) {
                if (MediaUtils.isMediaFile(child.getFileExt())) {
                    subset.add(copyLight(child));
                }
            }
        }
        return subset;
    }

    /**
     * resto is copied through getResto, so a null source value becomes 0 in the copy. The
     * copy has empty replies and children lists.
     */
    public static Post copyLight(Post post){
        Post postMock = new Post();
        // Copies text, time and file time, extension and size, but not width, height or file name,
        // unlike copyPost.
        postMock.setPostNo(post.getPostNo());
        postMock.setName(post.getName());
        postMock.setSubject(post.getSubject());
        postMock.setComment(post.getComment());
        postMock.setBoardName(post.getBoardName());
        postMock.setTime(post.getTime());
        postMock.setFileTime(post.getFileTime());
        postMock.setFileExt(post.getFileExt());
        postMock.setFileSize(post.getFileSize());
        postMock.setResto(post.getResto());
        return postMock;
    }

    /**
     * Openers give their post number as text; replies give their resto value, the thread's
     * number, instead. A null postNo on an opener yields "null".
     */
    public static String threadNoOf(Post post){
        // An opener with postNo 500 yields "500"; a reply with resto 500 also yields "500".
        return Post.isOpener(post) ? String.valueOf(post.getPostNo()) : String.valueOf(post.getResto());
    }

    /**
     * Unlike the copy helpers, keeps the original objects rather than copies and checks only
     * top-level posts, so children are ignored; input order is kept.
     */
    public static List<Post> filterDisplayable(List<Post> list) {
        List<Post> filteredPosts = new ArrayList<>();
        for (Post post : list) {
            if (MediaUtils.isImageOrVideo(post.getFileExt())) filteredPosts.add(post);
        }
        return filteredPosts;
    }

    public Long getPostNo() {
        return postNo;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setPostNo(Long postNo) {
        this.postNo = postNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Replaces the list object itself, and writeToParcel then writes whatever list is held.
     */
    public void setReplies(List<Post> replies) {
        this.replies = replies;
    }

    public String getName() {
        return name;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    public void setResto(Long resto) {
        this.resto = resto;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFileName() {
        return fileName;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public void setLastReplyTime(Long lastReplyTime) {
        this.lastReplyTime = lastReplyTime;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    @Override
    public boolean equals(Object o) {
        // Two posts with the same postNo are equal whatever their other fields, which is what
        // removeAll in difference depends on.
        return o instanceof Post && postNo.equals(((Post) o).postNo);
    }

    public String getFileExt() {
        return this.fileExt;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public void setFileTime(String fileTime) {
        this.fileTime = fileTime;
    }

    public int getWidth() {
        return width;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public void setBoardName(String boardName) {
        this.boardName = boardName;
    }

    public int getHeight() {
        return height;
    }

    public void setQuoteCount(int quoteCount) {
        this.quoteCount = quoteCount;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    public int getThumbHeight() {
        return thumbHeight;
    }

    public String getFileTime() {
        return fileTime;
    }

    public Long getTime() {
        return time;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public Long getResto() {
        // The int 0 is widened to long and boxed, so the result is a Long and equals(0L) in
        // isOpener matches it.
        return resto == null ? 0 : resto;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public int getImageCount() {
        return imageCount;
    }

    public int getArchived() {
        return archived;
    }

    public String getBoardName() {
        return boardName;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show in this post and in its
     * parcel.
     */
    public List<Post> getReplies() {
        return replies;
    }

    public Long getLastReplyTime() {
        return lastReplyTime;
    }

    public int getQuoteCount() {
        return quoteCount;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryName() {
        return countryName;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, including quoteCount
     * sitting between the replies list and the children list.
     */
    protected Post(Parcel in) {
        // Long fields come from readValue, so a null written by writeValue returns as null rather
        // than 0.
        this.postNo = (Long) in.readValue(Long.class.getClassLoader());
        this.name = in.readString();
        this.subject = in.readString();
        this.comment = in.readString();
        this.fileName = in.readString();
        this.fileExt = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.thumbWidth = in.readInt();
        this.thumbHeight = in.readInt();
        this.fileTime = in.readString();
        this.time = (Long) in.readValue(Long.class.getClassLoader());
        this.fileSize = (Long) in.readValue(Long.class.getClassLoader());
        this.resto = (Long) in.readValue(Long.class.getClassLoader());
        this.deletedReplies = in.readInt();
        this.deletedImages = in.readInt();
        this.uniqueIps = in.readInt();
        this.replyCount = in.readInt();
        this.imageCount = in.readInt();
        this.archived = in.readInt();
        this.replyLimit = in.readInt();
        this.hidden = in.readInt();
        this.boardTag = in.readString();
        this.country = in.readString();
        this.countryName = in.readString();
        if (replies == null) replies = new ArrayList<>();
        this.lastReplyTime = (Long) in.readValue(Long.class.getClassLoader());
        this.boardName = in.readString();
        // Fills the replies list left empty by the field initializer, building each entry through
        // CREATOR, which calls this constructor again for every nested post.
        in.readTypedList(replies, CREATOR);
        this.quoteCount = in.readInt();
        // Children are read last, matching the final writeTypedList in writeToParcel.
        in.readTypedList(children, CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.postNo);
        dest.writeString(this.name);
        dest.writeString(this.subject);
        dest.writeString(this.comment);
        dest.writeString(this.fileName);
        dest.writeString(this.fileExt);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.thumbWidth);
        dest.writeInt(this.thumbHeight);
        dest.writeString(this.fileTime);
        dest.writeValue(this.time);
        dest.writeValue(this.fileSize);
        // resto is written as is, so a null stays null after the trip and getResto still reads it
        // as 0.
        dest.writeValue(this.resto);
        dest.writeInt(this.deletedReplies);
        dest.writeInt(this.deletedImages);
        dest.writeInt(this.uniqueIps);
        dest.writeInt(this.replyCount);
        dest.writeInt(this.imageCount);
        dest.writeInt(this.archived);
        dest.writeInt(this.replyLimit);
        dest.writeInt(this.hidden);
        dest.writeString(this.boardTag);
        dest.writeString(this.country);
        dest.writeString(this.countryName);
        dest.writeValue(this.lastReplyTime);
        dest.writeString(this.boardName);
        // Each reply is written with its own writeToParcel, so nested replies and children go into
        // the same parcel recursively.
        dest.writeTypedList(replies);
        dest.writeInt(this.quoteCount);
        dest.writeTypedList(children);
    }

    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel source) {
            return new Post(source);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    /**
     * Same live-list return as getReplies; the copy helpers read it to reach direct children.
     */
    public List<Post> getChildren() {
        return children;
    }

    /**
     * Multiplies time by 1000; for time 1500000000 this returns 1500000000000.
     */
    public Long getTimeMillis() {
        return this.time * 1000L;
    }
}
