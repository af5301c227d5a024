/*
 * Tests the fixture's input method in two ways. The volume option is switched on in the keyboard
 * preferences. The double-tap option is switched on by the input method's own broadcast, and a
 * shadow counts hide requests. A volume-up press returns whether the input method consumed it.
 */
package com.belvomex.socketscan.softkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.socketscan.SocketScanAndroid;
import com.belvomex.testing.Await;
import com.belvomex.testing.InputMethodFixture;
import com.belvomex.testing.InputMethodFixture.ShadowHideRequests;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Volume-up as the scanner's trigger, and double tap to show the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTriggerTest {
  /**
   * Scanner property that volume-up writes when it triggers.
   */
  private static final int TRIGGER = 1179653;
  @Rule public final InputMethodFixture f = new InputMethodFixture();

  @Test
  public void volumeUpTriggersTheScannerWhenTheOptionIsOn() {
    SimulatedScanner scanner = f.attachScanner();
    // Committed straight to the keyboard preferences, with no settings screen.
    f.keyboardPreferences().edit().putBoolean("volume_trigger", true).commit();

    assertTrue(f.volumeUp());
    // The trigger is set as the character with value 1.
    Await.until("trigger set on the scanner", () -> Character.valueOf((char) 1).equals(scanner.get(TRIGGER)));
  }

  @Test
  public void volumeKeysAreLeftToTheSystemWhenTheOptionIsOff() {
    f.attachScanner();
    assertFalse(f.volumeUp());
    // With the option off, no trigger request is broadcast at all.
    assertFalse(f.broadcastSent(SocketScanAndroid.SET_TRIGGER_DEVICE));
  }

  @Test
  @Config(shadows = ShadowHideRequests.class)
  public void doubleTapShowHidesASingleShow() {
    // The count is a static field on the shadow, so it is cleared to keep counts from earlier
    // tests out.
    ShadowHideRequests.count = 0;
    f.broadcast(new Intent(SocketScanAndroid.SET_DOUBLE_TAP_SHOW_KEYBOARD_STATUS)
        .putExtra(SocketScanAndroid.EXTRA_DOUBLE_TAP_SHOW_KEYBOARD_STATUS, 1));
    // Advances the main looper a second so the status broadcast and any work it posts have run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    f.show();
    // With double tap on, a single show is followed by one hide request.
    assertEquals("a single show is hidden", 1, ShadowHideRequests.count);
    f.inputMethod.hideSoftInput(0, null);
    // A show straight after a hide counts as the second tap, so no further hide is requested.
    f.show();
    assertEquals("a second show right after stays", 1, ShadowHideRequests.count);
  }
}
