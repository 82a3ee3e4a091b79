/*
 * Holds a list of LainchanThread that starts empty. getThreads returns it and setThreads replaces
 * it by reference, without copying.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class LainchanThreads {
    private Long page;

    private List<LainchanThread> threads = new ArrayList<>();

    public List<LainchanThread> getThreads() {
        return threads;
    }

    public void setThreads(List<LainchanThread> threads) {
        this.threads = threads;
    }
}
