package melrorix.chanburauza.api.pojos;

/**
 * A board's settings. Its field names mirror the feed's keys.
 */
public class EightChanBoard {
	private String title;
	private String subtitle;

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}
}
