package app.compat.accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

/**
 * Helper for accessing {@link AccessibilityEvent}.
 */
public final class AccessibilityEventCompat {

  static class AccessibilityEventStubImpl {

    /**
     * Below 19 content change types are not available. Get reports 0 and set discards the value.
     */
    public int getContentChangeTypes(AccessibilityEvent event) {
      return 0;
    }
    
    public void setContentChangeTypes(AccessibilityEvent event, int changeTypes) {
      // noop
    }
  }
  
  /**
   * Adds no overrides, so API 16 to 18 behave exactly like the stub.
   */
  static class AccessibilityEventJellyBeanImpl
      extends AccessibilityEventStubImpl {
    
  }
  
  /**
   * Only this class calls the AccessibilityEvent methods added in API 19. It is created only at 19
   * or above, so older platforms never reach those calls.
   */
  static class AccessibilityEventKitKatImpl
      extends AccessibilityEventJellyBeanImpl {

    @Override
    public int getContentChangeTypes(AccessibilityEvent event) {
      return event.getContentChangeTypes();
    }

    @Override
    public void setContentChangeTypes(AccessibilityEvent event, int changeTypes) {
      event.setContentChangeTypes(changeTypes);
    }
    
  }

  /**
   * Chosen once when the class loads, from SDK_INT. Later calls never check the version again.
   */
  private static final AccessibilityEventStubImpl IMPL;

  static {
    if (Build.VERSION.SDK_INT >= 19) {  // KitKat
      IMPL = new AccessibilityEventKitKatImpl();
    } else if (Build.VERSION.SDK_INT >= 16) {  // Jelly Bean
      IMPL = new AccessibilityEventJellyBeanImpl();
    } else {
      IMPL = new AccessibilityEventStubImpl();
    }
  }

  public static int getContentChangeTypes(AccessibilityEvent event) {
    return IMPL.getContentChangeTypes(event);
  }
  
  public static void setContentChangeTypes(AccessibilityEvent event, int changeTypes) {
    IMPL.setContentChangeTypes(event, changeTypes);
  }
  
}
