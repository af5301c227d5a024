package com.belvomex.testing;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLooper;

/**
 * Waits for work that the app does on its own threads (ScanAPI's consumer timer, the registration
 * service) while running the main looper, where their broadcasts and callbacks land.
 */
public final class Await {
  private Await() {}

  public static void until(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        fail("interrupted waiting for " + what);
      }
    }
  }
}
