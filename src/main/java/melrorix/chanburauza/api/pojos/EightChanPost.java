/*
 * Holds one post's fields in mutable form, each with a plain getter and setter, with no validation
 * or derived values. Attachments beyond the main file are nested as a list of EightChanExtraFile.
 * Under Gson's default field mapping, each field is read from the JSON key with exactly the same
 * spelling, so renaming a field changes which key fills it.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class EightChanPost {
	private String com;
	private String country;
	private String country_name;
	/**
	 * cyclical, locked and sticky are ints, so an unset value reads as 0 and no value is rejected.
	 */
	private int cyclical;
	private String embed;
	private String ext;
	/**
	 * Starts as an empty list, so a post built without setExtra_files reports no extra attachments
	 * instead of null.
	 */
	private List<EightChanExtraFile> extra_files = new ArrayList<>();
	private String filename;
	private int fsize;
	private int h;
	private String id;
	/**
	 * A boxed Long, as are no, resto and time: these stay null when unset, and unboxing a null one
	 * throws NullPointerException.
	 */
	private Long last_modified;
	private int locked;
	private String md5;
	private String name;
	private Long no;
	private int omitted_images;
	private int omitted_posts;
	private Long resto;
	private int sticky;
	private String sub;
	/**
	 * tim is a String here, unlike the Long tim of FourChanPost, so it is kept as text.
	 */
	private String tim;
	private Long time;
	private int tn_h;
	private int tn_w;
	private int w;

	public String getCom() {
		return com;
	}

	public String getCountry() {
		return country;
	}

	public String getCountry_name() {
		return country_name;
	}

	public int getCyclical() {
		return cyclical;
	}

	public String getEmbed() {
		return embed;
	}

	public String getExt() {
		return ext;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding to it changes this post.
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

	public String getId() {
		return id;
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

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCountry_name(String country_name) {
		this.country_name = country_name;
	}

	public void setCyclical(int cyclical) {
		this.cyclical = cyclical;
	}

	public void setEmbed(String embed) {
		this.embed = embed;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	/**
	 * Replaces the list reference outright; passing null makes getExtra_files return null.
	 */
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

	public void setId(String id) {
		this.id = id;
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
