/*
 * Callbacks for taps on the limiter panel's three controls.
 */
package app.eq.peq;

public interface LimiterListener {
    void onRangeClick();

    void onReleaseTimeClick();

    void onReplyTimeClick();
}
