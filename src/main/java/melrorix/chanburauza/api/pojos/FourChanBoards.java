/*
 * Wraps a list of FourChanBoard in a boards field that starts empty and can be replaced, even with
 * null.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class FourChanBoards {
	private List<FourChanBoard> boards = new ArrayList<>();

	public List<FourChanBoard> getBoards() {
		return boards;
	}

	public void setBoards(List<FourChanBoard> boards) {
		this.boards = boards;
	}
}
