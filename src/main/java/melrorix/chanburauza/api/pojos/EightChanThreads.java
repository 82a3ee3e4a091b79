/*
 * Pairs a page number with that page's list of EightChanThread; page is boxed and stays null until
 * set, while threads starts as an empty list.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class EightChanThreads {
	private Long page;
	private List<EightChanThread> threads = new ArrayList<>();

	public Long getPage() {
		return page;
	}

	public List<EightChanThread> getThreads() {
		return threads;
	}

	public void setPage(Long page) {
		this.page = page;
	}

	public void setThreads(List<EightChanThread> threads) {
		this.threads = threads;
	}
}
