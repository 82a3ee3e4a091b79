/*
 * Holds one board entry's code, title, description and ws_board value as mutable fields with plain
 * getters and setters, with no checks.
 */
package melrorix.chanburauza.api.pojos;

public class FourChanBoard {
	private String board;
	private String meta_description;
	private String title;
	/**
	 * An int, not a boolean, so any value is stored as given and an unset value reads as 0.
	 */
	private int ws_board;

	public String getBoard() {
		return board;
	}

	public String getMeta_description() {
		return meta_description;
	}

	public String getTitle() {
		return title;
	}

	public int getWs_board() {
		return ws_board;
	}

	public void setBoard(String board) {
		this.board = board;
	}

	public void setMeta_description(String meta_description) {
		this.meta_description = meta_description;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setWs_board(int ws_board) {
		this.ws_board = ws_board;
	}
}
