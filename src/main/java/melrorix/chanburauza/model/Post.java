package melrorix.chanburauza.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import melrorix.chanburauza.utilities.MediaUtils;

/**
 * Post record passed between Android components. The replies and children lists are nested posts,
 * written into the same parcel recursively.
 */
public class Post implements Parcelable {
    protected List<Post> replies = new ArrayList<>();
    protected List<Post> children = new ArrayList<>();
    protected Long postNo;
    protected String board;
    protected String subject;
    protected String name;
    protected String comment;
    protected String fileTime;
    protected int position;
    protected int replyCount;
    protected int imageCount;
    protected int sticky;
    protected String fileName;
    protected Long time;
    protected Long lastModified;
    protected Long deletedAt;
    protected int deletedReplies;
    protected int deletedImages;
    protected int uniqueIps;
    protected int unseenReplies;
    protected int unseenImages;
    protected int archived;
    protected int replyLimit;
    protected int hidden;
    protected String boardTag;
    protected String fileExt;
    protected String fileHash;
    protected Long lastVisit;
    protected String boardName;
    protected int unseenCount;

    public Post() {
    }

    // Posts of newPosts that are not in oldPosts, compared by post number
    public static List<Post> difference(List<Post> oldPosts, List<Post> newPosts) {
        // Both lists are copied first, so removeAll changes neither argument. removeAll calls
        // equals on each new post, so every post in newPosts needs a non-null postNo. Duplicates
        // in newPosts that are absent from oldPosts are kept.
        List<Post> oldPostsList = new ArrayList<>(oldPosts);
        List<Post> newPostsList = new ArrayList<>(newPosts);
        newPostsList.removeAll(oldPostsList);
        return newPostsList;
    }

    /**
     * A post is active only when deletedAt reads as 0. Because getDeletedAt turns null into 0, a
     * post whose deletedAt was never set counts as active.
     */
    public static boolean isActive(Post post){
        return post.getDeletedAt().equals(0L);
    }

    /**
     * Walks top-level posts and their direct children only; grandchildren are never visited. Each
     * post or child is followed by its own children in the result. Entries are copyPost copies,
     * not the originals.
     */
    public static List<Post> copyWithFiles(List<Post> posts){
        List<Post> subset = new ArrayList<>();
        for (Post post : posts) {
            if (MediaUtils.isNonYoutubeMedia(post.getFileTime())) {
                subset.add(copyPost(post));
            }
            for (Post child : post.getChildren()) {
                if (MediaUtils.isNonYoutubeMedia(child.getFileTime())) {
                    subset.add(copyPost(child));
                }
            }
        }
        return subset;
    }

    /**
     * Only the eight fields set here are copied. Replies and children start as new empty lists,
     * and every other field keeps its default.
     */
    public static Post copyPost(Post post){
        Post postMock = new Post();
        postMock.setFileTime(post.getFileTime());
        postMock.setComment(post.getComment());
        postMock.setReplyCount(post.getReplyCount());
        postMock.setPosition(post.getPosition());
        postMock.setPostNo(post.getPostNo());
        postMock.setBoardName(post.getBoardName());
        postMock.setFileName(post.getFileName());
        postMock.setLastModified(post.getLastModified());
        return postMock;
    }

    /**
     * Same walk as copyWithFiles, but filters with isMediaFile and copies with copyLight.
     */
    public static List<Post> copyWithThumbs(List<Post> posts){
        List<Post> subset = new ArrayList<>();
        for (Post post : posts) {
            if (MediaUtils.isMediaFile(post.getFileTime())) {
                subset.add(copyLight(post));
            }
            for (Post child : post.getChildren()) {
                if (MediaUtils.isMediaFile(child.getFileTime())) {
                    subset.add(copyLight(child));
                }
            }
        }
        return subset;
    }

    /**
     * deletedAt is copied through getDeletedAt, so a null source value becomes 0 in the copy. The
     * copy has empty replies and children lists.
     */
    public static Post copyLight(Post post){
        Post postMock = new Post();
        postMock.setPostNo(post.getPostNo());
        postMock.setBoard(post.getBoard());
        postMock.setSubject(post.getSubject());
        postMock.setName(post.getName());
        postMock.setBoardName(post.getBoardName());
        postMock.setTime(post.getTime());
        postMock.setFileName(post.getFileName());
        postMock.setFileTime(post.getFileTime());
        postMock.setLastModified(post.getLastModified());
        postMock.setDeletedAt(post.getDeletedAt());
        return postMock;
    }

    /**
     * Active posts give their post number as text; deleted ones give their deletedAt value
     * instead. A null postNo on an active post yields "null".
     */
    public static String describeId(Post post){
        return Post.isActive(post) ? String.valueOf(post.getPostNo()) : String.valueOf(post.getDeletedAt());
    }

    /**
     * Returns the original objects, not copies, in input order. Only top-level posts are checked;
     * children are not inspected.
     */
    public static List<Post> filterDisplayable(List<Post> list) {
        List<Post> filteredPosts = new ArrayList<>();
        for (Post post : list) {
            if (MediaUtils.isImageOrVideo(post.getFileTime())) filteredPosts.add(post);
        }
        return filteredPosts;
    }

    public Long getPostNo() {
        return postNo;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPostNo(Long postNo) {
        this.postNo = postNo;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public void setReplies(List<Post> replies) {
        this.replies = replies;
    }

    public String getBoard() {
        return board;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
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

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSticky(int sticky) {
        this.sticky = sticky;
    }

    public void setDeletedAt(Long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getComment() {
        return comment;
    }

    public void setUnseenReplies(int unseenReplies) {
        this.unseenReplies = unseenReplies;
    }

    public void setLastVisit(Long lastVisit) {
        this.lastVisit = lastVisit;
    }

    public void setFileTime(String fileTime) {
        this.fileTime = fileTime;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on postNo alone, and the receiver's postNo must be non-null.
        return o instanceof Post && postNo.equals(((Post) o).postNo);
    }

    public String getFileTime() {
        return this.fileTime;
    }

    public void setUnseenImages(int unseenImages) {
        this.unseenImages = unseenImages;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getPosition() {
        return position;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public void setBoardName(String boardName) {
        this.boardName = boardName;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setUnseenCount(int unseenCount) {
        this.unseenCount = unseenCount;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public int getImageCount() {
        return imageCount;
    }

    public int getSticky() {
        return sticky;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getTime() {
        return time;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public Long getDeletedAt() {
        // The int 0 is widened to long and boxed, so the result is a Long and equals(0L) in
        // isActive matches it.
        return deletedAt == null ? 0 : deletedAt;
    }

    public int getDeletedReplies() {
        return unseenReplies;
    }

    public int getDeletedImages() {
        return unseenImages;
    }

    public int getArchived() {
        return archived;
    }

    public String getBoardName() {
        return boardName;
    }

    public List<Post> getReplies() {
        return replies;
    }

    public Long getLastVisit() {
        return lastVisit;
    }

    public int getUnseenCount() {
        return unseenCount;
    }

    public String getFileExt() {
        return fileExt;
    }

    public String getFileHash() {
        return fileHash;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, including unseenCount
     * sitting between the replies list and the children list.
     */
    protected Post(Parcel in) {
        this.postNo = (Long) in.readValue(Long.class.getClassLoader());
        this.board = in.readString();
        this.subject = in.readString();
        this.name = in.readString();
        this.comment = in.readString();
        this.fileTime = in.readString();
        this.position = in.readInt();
        this.replyCount = in.readInt();
        this.imageCount = in.readInt();
        this.sticky = in.readInt();
        this.fileName = in.readString();
        this.time = (Long) in.readValue(Long.class.getClassLoader());
        this.lastModified = (Long) in.readValue(Long.class.getClassLoader());
        this.deletedAt = (Long) in.readValue(Long.class.getClassLoader());
        this.deletedReplies = in.readInt();
        this.deletedImages = in.readInt();
        this.uniqueIps = in.readInt();
        this.unseenReplies = in.readInt();
        this.unseenImages = in.readInt();
        this.archived = in.readInt();
        this.replyLimit = in.readInt();
        this.hidden = in.readInt();
        this.boardTag = in.readString();
        this.fileExt = in.readString();
        this.fileHash = in.readString();
        // readTypedList fills the list it is given in place, so replies has to be non-null before
        // it is read below.
        if (replies == null) replies = new ArrayList<>();
        this.lastVisit = (Long) in.readValue(Long.class.getClassLoader());
        this.boardName = in.readString();
        // Each nested reply is rebuilt through CREATOR, which runs this constructor again for
        // every level.
        in.readTypedList(replies, CREATOR);
        this.unseenCount = in.readInt();
        in.readTypedList(children, CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Long fields use writeValue so a null value survives the round trip. The int fields
        // always come back as numbers.
        dest.writeValue(this.postNo);
        dest.writeString(this.board);
        dest.writeString(this.subject);
        dest.writeString(this.name);
        dest.writeString(this.comment);
        dest.writeString(this.fileTime);
        dest.writeInt(this.position);
        dest.writeInt(this.replyCount);
        dest.writeInt(this.imageCount);
        dest.writeInt(this.sticky);
        dest.writeString(this.fileName);
        dest.writeValue(this.time);
        dest.writeValue(this.lastModified);
        dest.writeValue(this.deletedAt);
        dest.writeInt(this.deletedReplies);
        dest.writeInt(this.deletedImages);
        dest.writeInt(this.uniqueIps);
        dest.writeInt(this.unseenReplies);
        dest.writeInt(this.unseenImages);
        dest.writeInt(this.archived);
        dest.writeInt(this.replyLimit);
        dest.writeInt(this.hidden);
        dest.writeString(this.boardTag);
        dest.writeString(this.fileExt);
        dest.writeString(this.fileHash);
        dest.writeValue(this.lastVisit);
        dest.writeString(this.boardName);
        // Each reply and child is written through its own writeToParcel, so nested lists are
        // written to any depth.
        dest.writeTypedList(replies);
        dest.writeInt(this.unseenCount);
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

    public List<Post> getChildren() {
        return children;
    }

    public Long getTimeMillis() {
        // time is in seconds and must be non-null. The product is computed in long, so 1500000000
        // becomes 1500000000000 without int overflow.
        return this.time * 1000L;
    }
}
