/*
 * Reports the feature as always off, so trackEvent returns at its first check.
 */
package app.usb.storage;

public class FeatureFlags {

    public static boolean isEnabled() {
        return false;
    }

    public static void trackEvent(String category, String action) {
        if (!isEnabled()) return;
    }

}
