/*
 * Holds one post's values with a getter and setter per field and no logic. Unlike the other post
 * types here, its scalar fields are public, so callers can read or write them directly or through
 * the accessors, and both routes reach the same storage. Only extra_files is private, starting as
 * an empty list of EightChanExtraFile. tim is a String here, whereas FourChanThread stores tim as
 * a Long.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class LainchanPost {

    /**
     * Because these are public, a direct assignment such as post.no = 5L has the same effect as
     * setNo(5L), and neither route checks the value.
     */
    public String com;
    public String cyclical;
    public String ext;
    public String filename;
    public int fsize;
    public int h;
    public Long last_modified;
    /**
     * locked and sticky are ints defaulting to 0. The code gives no meaning to any value, so
     * whatever int is stored is returned unchanged.
     */
    public int locked;
    public String md5;
    public String name;
    public Long no;
    public int omitted_images;
    public int omitted_posts;
    public Long resto;
    public int sticky;
    public String sub;
    /**
     * A String rather than a Long, so a caller needing a number must parse it. It is null until
     * set.
     */
    public String tim;
    public Long time;
    public int tn_h;
    public int tn_w;
    public int w;

    /**
     * Private, unlike the fields above, so this list is reachable only through getExtra_files and
     * setExtra_files. It starts empty, so the getter returns an empty list rather than null unless
     * setExtra_files(null) was called.
     */
    private List<EightChanExtraFile> extra_files = new ArrayList<>();

    public String getCom() {
        return com;
    }

    public String getCyclical() {
        return cyclical;
    }

    public String getExt() {
        return ext;
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes this post's files.
     */
    public List<EightChanExtraFile> getExtra_files() {
        return extra_files;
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

    public Long getLast_modified() {
        return last_modified;
    }

    public int getLocked() {
        return locked;
    }

    public String getMd5() {
        return md5;
    }

    public String getName() {
        return name;
    }

    public Long getNo() {
        return no;
    }

    public int getOmitted_images() {
        return omitted_images;
    }

    public int getOmitted_posts() {
        return omitted_posts;
    }

    public Long getResto() {
        return resto;
    }

    public int getSticky() {
        return sticky;
    }

    public String getSub() {
        return sub;
    }

    public String getTim() {
        return tim;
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

    public void setCyclical(String cyclical) {
        this.cyclical = cyclical;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public void setExtra_files(List<EightChanExtraFile> extra_files) {
        this.extra_files = extra_files;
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

    public void setLast_modified(Long last_modified) {
        this.last_modified = last_modified;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNo(Long no) {
        this.no = no;
    }

    public void setOmitted_images(int omitted_images) {
        this.omitted_images = omitted_images;
    }

    public void setOmitted_posts(int omitted_posts) {
        this.omitted_posts = omitted_posts;
    }

    public void setResto(Long resto) {
        this.resto = resto;
    }

    public void setSticky(int sticky) {
        this.sticky = sticky;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public void setTim(String tim) {
        this.tim = tim;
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
