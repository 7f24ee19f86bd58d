package app.compat.accessibility;

import android.os.Build;

/**
 * Wrapper around an accessibility node object.
 */
public class AccessibilityNodeWrapper {
  private final Object wrapped;
  static{
    // Version check without any effect.
    if (Build.VERSION.SDK_INT >= 19) {
    }
  }
  /**
   * Stores the object as given, null included. getWrapped() returns it untyped, so the caller must
   * cast it.
   */
  public AccessibilityNodeWrapper(Object wrapped) {
    this.wrapped = wrapped;
  }
  public Object getWrapped() {
    return wrapped;
  }
}
