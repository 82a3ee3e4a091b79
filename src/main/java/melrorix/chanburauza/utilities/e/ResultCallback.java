/*
 * Callback that reports a result of type E, an error code with its text, or a plain message.
 */
package melrorix.chanburauza.utilities.e;

public interface ResultCallback<E> {
    void onSuccess(E result);
    void onError(int errorCode, String error);
    void onMessage(String s);
}
