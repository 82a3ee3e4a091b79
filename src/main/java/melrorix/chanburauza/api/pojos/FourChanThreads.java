/*
 * Groups one page of threads: a Long page that is null until set, and a thread list that starts
 * empty and is handed out and replaced by reference, never copied.
 */
package melrorix.chanburauza.api.pojos;

import java.util.ArrayList;
import java.util.List;

public class FourChanThreads {
    private Long page;
    private List<FourChanThread> threads = new ArrayList<>();

    public Long getPage() {
        return page;
    }

    public List<FourChanThread> getThreads() {
        return threads;
    }

    public void setPage(Long page) {
        this.page = page;
    }

    public void setThreads(List<FourChanThread> threads) {
        this.threads = threads;
    }
}
