/*
 * Holds the details of one additional attachment as mutable fields with plain getters and setters,
 * without validation or derived values.
 */
package melrorix.chanburauza.api.pojos;

public class EightChanExtraFile {
	private String ext;
	private String filename;
	/**
	 * An int, so an unset value reads as 0; LainchanApi widens it to a Long when copying it onto a
	 * Post.
	 */
	private int fsize;
	private int h;
	private String md5;
	/**
	 * Kept as a String; toPostItems passes it unchanged to the child Post's setFileTime.
	 */
	private String tim;
	private int tn_h;
	private int tn_w;
	private int w;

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

	public String getMd5() {
		return md5;
	}

	public String getTim() {
		return tim;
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

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setTim(String tim) {
		this.tim = tim;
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
