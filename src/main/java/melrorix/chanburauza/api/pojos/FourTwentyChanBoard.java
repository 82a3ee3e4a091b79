/*
 * Describes one board with two String fields and three int fields, each behind a getter and setter
 * that keep the underscore naming. Nothing is validated, so the strings stay null and the ints
 * stay 0 until a setter runs.
 */
package melrorix.chanburauza.api.pojos;

public class FourTwentyChanBoard {

    private String board;
    private int category;
    private int display_order;
    private int nws_board;
    private String title;

    public String getBoard() {
        return board;
    }

    public int getCategory() {
        return category;
    }

    public int getDisplay_order() {
        return display_order;
    }

    public int getNws_board() {
        return nws_board;
    }

    public String getTitle() {
        return title;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setDisplay_order(int display_order) {
        this.display_order = display_order;
    }

    public void setNws_board(int nws_board) {
        this.nws_board = nws_board;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
