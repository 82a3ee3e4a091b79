/*
 * Wraps a list of FourTwentyChanBoard that starts empty, so getBoards never returns null unless
 * setBoards was passed null.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class FourTwentyChanBoards {
    private List<FourTwentyChanBoard> boards = new ArrayList<>();

    public List<FourTwentyChanBoard> getBoards() {
        return boards;
    }

    public void setBoards(List<FourTwentyChanBoard> boards) {
        this.boards = boards;
    }
}
