/*
 * Holds one post's values as private fields with matching getters and setters and no logic between
 * them. It shares most field names with FourTwentyChanThread but also carries replies and resto,
 * which the thread type lacks. Unset ints read as 0 and unset Strings and Longs as null. So no,
 * resto and time need a null check before unboxing, since assigning a null Long to a long throws
 * NullPointerException.
 */
package melrorix.chanburauza.api.pojos;

public class FourTwentyChanPost {

    private String com;
    private String ext;
    private String filename;
    /**
     * An int holds at most 2147483647 and defaults to 0, so a stored 0 cannot be told apart from a
     * value that was never set.
     */
    private int fsize;
    private int h;
    /**
     * id is a String while no is a Long, so the two cannot be compared or swapped for one another
     * without a conversion.
     */
    private String id;
    private String name;
    private Long no;
    private String now;
    private int replies;
    private Long resto;
    private String sub;
    private Long time;
    private int tn_h;
    private int tn_w;
    private int w;

    public String getCom() {
        return com;
    }

    public String getExt() {
        return ext;
    }

    public String getFilename() {
        return filename;
    }

    public int getFsize() {
        return fsize;
    }

    public int getH() {
        return h;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getNo() {
        return no;
    }

    public String getNow() {
        return now;
    }

    public int getReplies() {
        return replies;
    }

    public Long getResto() {
        return resto;
    }

    public String getSub() {
        return sub;
    }

    public Long getTime() {
        return time;
    }

    public int getTn_h() {
        return tn_h;
    }

    public int getTn_w() {
        return tn_w;
    }

    public int getW() {
        return w;
    }

    public void setCom(String com) {
        this.com = com;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFsize(int fsize) {
        this.fsize = fsize;
    }

    public void setH(int h) {
        this.h = h;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNo(Long no) {
        this.no = no;
    }

    public void setNow(String now) {
        this.now = now;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    public void setResto(Long resto) {
        this.resto = resto;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setTn_h(int tn_h) {
        this.tn_h = tn_h;
    }

    public void setTn_w(int tn_w) {
        this.tn_w = tn_w;
    }

    public void setW(int w) {
        this.w = w;
    }
}
