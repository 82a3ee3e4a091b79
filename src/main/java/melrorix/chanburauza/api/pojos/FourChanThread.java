/*
 * Holds one thread entry as a flat set of private fields, each behind a getter and setter whose
 * names keep the field's underscores, so bean-style property names come out as bump_limit,
 * last_modified and so on, unchanged. Nothing is computed or checked: each setter overwrites its
 * field and each getter returns it as stored. The int fields read as 0 until set, while the Long
 * fields (last_modified, no, resto, tim, time) read as null. So an unset Long can be told apart
 * from zero, but an unset int cannot. Replies are held as a nested list of FourChanPost.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class FourChanThread {

    private int bump_limit;
    private String com;
    private String country;
    private String country_name;
    private int custom_spoiler;
    private String ext;
    private String filename;
    private int fsize;
    private int h;
    private int image_limit;
    private int images;
    private Long last_modified;
    /**
     * Starts as an empty ArrayList, so getLast_replies gives an empty list rather than null for a
     * thread whose replies were never set. Only setLast_replies(null) can make it null.
     */
    private List<FourChanPost> last_replies = new ArrayList<>();
    private String md5;
    private String name;
    /**
     * no and resto are boxed Longs that may be null. Compare them with equals after a null check,
     * because == on two Long objects compares references, and for values outside the small cached
     * range, such as two separate Longs of 1000, == is false.
     */
    private Long no;
    private String now;
    private int omitted_images;
    private int omitted_posts;
    private int replies;
    private Long resto;
    private String semantic_url;
    private String sub;
    private Long tim;
    private Long time;
    private int tn_h;
    private int tn_w;
    private int w;

    public int getBump_limit() {
        return bump_limit;
    }

    public String getCom() {
        return com;
    }

    public String getCountry() {
        return country;
    }

    public String getCountry_name() {
        return country_name;
    }

    public int getCustom_spoiler() {
        return custom_spoiler;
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

    public int getImage_limit() {
        return image_limit;
    }

    public int getImages() {
        return images;
    }

    public Long getLast_modified() {
        return last_modified;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to or clearing the result changes this
     * thread's replies.
     */
    public List<FourChanPost> getLast_replies() {
        return last_replies;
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

    public String getNow() {
        return now;
    }

    public int getOmitted_images() {
        return omitted_images;
    }

    public int getOmitted_posts() {
        return omitted_posts;
    }

    public int getReplies() {
        return replies;
    }

    public Long getResto() {
        return resto;
    }

    public String getSemantic_url() {
        return semantic_url;
    }

    public String getSub() {
        return sub;
    }

    public Long getTim() {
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

    public void setBump_limit(int bump_limit) {
        this.bump_limit = bump_limit;
    }

    public void setCom(String com) {
        this.com = com;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public void setCustom_spoiler(int custom_spoiler) {
        this.custom_spoiler = custom_spoiler;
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

    public void setImage_limit(int image_limit) {
        this.image_limit = image_limit;
    }

    public void setImages(int images) {
        this.images = images;
    }

    public void setLast_modified(Long last_modified) {
        this.last_modified = last_modified;
    }

    /**
     * Keeps the caller's list reference as given, so later changes the caller makes to that list
     * show through getLast_replies.
     */
    public void setLast_replies(List<FourChanPost> last_replies) {
        this.last_replies = last_replies;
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

    public void setNow(String now) {
        this.now = now;
    }

    public void setOmitted_images(int omitted_images) {
        this.omitted_images = omitted_images;
    }

    public void setOmitted_posts(int omitted_posts) {
        this.omitted_posts = omitted_posts;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    public void setResto(Long resto) {
        this.resto = resto;
    }

    public void setSemantic_url(String semantic_url) {
        this.semantic_url = semantic_url;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public void setTim(Long tim) {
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
