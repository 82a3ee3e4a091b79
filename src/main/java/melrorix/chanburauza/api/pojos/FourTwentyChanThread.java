/*
 * Holds one thread's values, with a getter and setter per field and no other behaviour. Its fields
 * match FourTwentyChanPost minus replies and resto, so code copying between the two types must
 * handle those two fields itself. Strings and the Longs no and time start as null, and the ints
 * start at 0.
 */
package melrorix.chanburauza.api.pojos;

public class FourTwentyChanThread {
    private String com;
    private String ext;
    private String filename;
    private int fsize;
    private int h;
    /**
     * id is a String, unlike no, so matching a thread by id and by no needs a conversion between
     * text and number.
     */
    private String id;
    private String name;
    /**
     * Boxed Long. Unboxing it while null, as in long n = getNo(), throws NullPointerException, so
     * check for null first.
     */
    private Long no;
    private String now;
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
