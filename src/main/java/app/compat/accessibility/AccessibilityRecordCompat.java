package app.compat.accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

/**
 * Compat helper for AccessibilityRecord.
 */
public class AccessibilityRecordCompat {

  private static final AccessibilityRecordStubImpl IMPL;

  static {
    // API 15 and above all end up calling the platform setters, because the class chosen at 16
    // adds nothing. Below 15 the values are dropped.
    if (Build.VERSION.SDK_INT >= 16) {  // Jelly Bean
      IMPL = new AccessibilityRecordJellyBeanMr1Impl();
    } else if (Build.VERSION.SDK_INT >= 15) {  // Ice Cream Sandwich MR1
      IMPL = new AccessibilityRecordJellyBeanImpl();
    } else {
      IMPL = new AccessibilityRecordStubImpl();
    }
  }

  /**
   * Fallback for API below 15: max scroll values are silently ignored.
   */
  static class AccessibilityRecordStubImpl {
    public void setMaxScrollX(AccessibilityRecord record, int maxScroll) {
      // noop
    }
    
    public void setMaxScrollY(AccessibilityRecord record, int maxScroll) {
      // noop
    }
  }

  /**
   * Calls the AccessibilityRecord setters, and is only instantiated at API 15 or above.
   */
  static class AccessibilityRecordJellyBeanImpl
      extends AccessibilityRecordStubImpl {
    @Override
    public void setMaxScrollX(AccessibilityRecord record, int maxScroll) {
      record.setMaxScrollX(maxScroll);
    }
    
    @Override
    public void setMaxScrollY(AccessibilityRecord record, int maxScroll) {
      record.setMaxScrollY(maxScroll);
    }
  }

  /**
   * No overrides, so it behaves exactly like its parent.
   */
  static class AccessibilityRecordJellyBeanMr1Impl
      extends AccessibilityRecordJellyBeanImpl {
  }
  
  public static void setMaxScrollX(AccessibilityRecord record, int maxScroll) {
    IMPL.setMaxScrollX(record, maxScroll);
  }
  
  public static void setMaxScrollY(AccessibilityRecord record, int maxScroll) {
    IMPL.setMaxScrollY(record, maxScroll);
  }
  
}
