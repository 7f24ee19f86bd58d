/*
 * Keeps a tick counter that wraps at 60, plus a stored index and enabled and pending flags, each
 * behind the instance lock.
 */
package com.bravevel.rainbow_application_300.service;

public class Watchdog {
  private int index;            // timer index
  private boolean enabled;      // timer is enabled
  private boolean pending;
  private int counter;          // timer counter

  public Watchdog() {
    index = 0;
    enabled = false;
    pending = false;
    counter = 0;
  }

  public synchronized boolean tick() {
    counter++;
    // Example: after reset, ticks one to 59 return true and the sixtieth wraps to 0 and returns
    // false, starting the cycle again. Calling reset restarts it early.
    counter %= 60;

    if (counter == 0) {
      return false;
    } else {
      return true;
    }
  }

  public synchronized void reset() {
    counter = 0;
  }

  public synchronized int getIndex() {
    return index;
  }

  public synchronized boolean isEnabled() {
    return enabled;
  }

  public synchronized boolean isPending() {
    return pending;
  }

  public synchronized void setIndex(int index) {
    this.index = index;
  }

  public synchronized void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public synchronized void setPending(boolean pending) {
    this.pending = pending;
  }
}
