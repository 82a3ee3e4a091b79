/*
 * Holds one post's fields in mutable form with plain getters and setters and no validation. Unlike
 * the EightChan pojos it has no list of extra attachments, so it carries at most one file's
 * details. It adds archived, now, replies, images and spoiler.
 */
package melrorix.chanburauza.api.pojos;

public class FourChanPost {
	/**
	 * archived and spoiler are ints, so any value is accepted and an unset value reads as 0.
	 */
	private int archived;
	private String com;
	private String country;
	private String country_name;
	private String ext;
	private String filename;
	private int fsize;
	private int h;
	private int images;
	private String md5;
	private String name;
	/**
	 * no, resto and time are boxed, so they are null when unset and throw NullPointerException if
	 * unboxed then.
	 */
	private Long no;
	/**
	 * now is kept as text, separate from the numeric time field; nothing here keeps the two
	 * consistent.
	 */
	private String now;
	private int replies;
	private Long resto;
	private int spoiler;
	private String sub;
	/**
	 * tim is a boxed Long here, while the EightChan and extra-file classes keep tim as a String,
	 * so the two cannot go to the same parameter without conversion.
	 */
	private Long tim;
	private Long time;
	private int tn_h;
	private int tn_w;
	private int w;

	public int getArchived() {
		return archived;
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

	public int getImages() {
		return images;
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

	public int getReplies() {
		return replies;
	}

	public Long getResto() {
		return resto;
	}

	public int getSpoiler() {
		return spoiler;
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

	public void setArchived(int archived) {
		this.archived = archived;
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

	public void setImages(int images) {
		this.images = images;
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

	public void setReplies(int replies) {
		this.replies = replies;
	}

	public void setResto(Long resto) {
		this.resto = resto;
	}

	public void setSpoiler(int spoiler) {
		this.spoiler = spoiler;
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
