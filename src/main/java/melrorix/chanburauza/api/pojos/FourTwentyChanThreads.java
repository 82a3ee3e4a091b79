/*
 * Pairs a Long page, null until set, with a list of FourTwentyChanThread that starts empty.
 * getThreads and setThreads share that list by reference and never copy it.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class FourTwentyChanThreads {
    private Long page;
    private List<FourTwentyChanThread> threads = new ArrayList<>();

    public Long getPage() {
        return page;
    }

    public List<FourTwentyChanThread> getThreads() {
        return threads;
    }

    public void setPage(Long page) {
        this.page = page;
    }

    public void setThreads(List<FourTwentyChanThread> threads) {
        this.threads = threads;
    }
}
