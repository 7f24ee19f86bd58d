/*
 * Receives a MessageDialog answer: the request code and whether yes was pressed.
 */
package app.dialog;

public interface MessageCallback {
    void onResult(int requestCode, boolean result);
}
