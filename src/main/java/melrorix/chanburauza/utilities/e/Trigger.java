package melrorix.chanburauza.utilities.e;

/**
 * Interface to be used for simple in-place callbacks between two classes
 */
public interface Trigger {
    /**
     * Takes no arguments; the call itself is the whole signal.
     */
    void onTriggered();
}
