/*
 * Sends the four broadcasts that define a profile named Labels and make it current. The profile
 * has a starts-with trigger and a replace-then-lowercase operation. Two barcodes are then read
 * through a simulated scanner. The first starts with AB and must be typed edited; the second does
 * not match and must be typed unchanged after it.
 */
package com.belvomex.socketscan;

import static com.belvomex.socketscan.SocketScanAndroid.*;

import android.content.Intent;

import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.testing.Await;
import com.belvomex.testing.InputMethodFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The current data-editing profile edits the scans its trigger matches before they are typed. */
@RunWith(RobolectricTestRunner.class)
public class DataEditingScanTest {
  /**
   * Supplies the scanner, broadcast, sent-broadcast and typed-text helpers used below.
   */
  @Rule public final InputMethodFixture f = new InputMethodFixture();

  @Test
  public void currentProfileEditsTheScansItsTriggerMatches() {
    SimulatedScanner scanner = f.attachScanner();
    // as the profiles, triggers and operations screens send them, then Labels made current
    f.broadcast(new Intent(SET_PROFILES).putExtra(EXTRA_PROFILES, "Labels"));
    f.broadcast(new Intent(SET_TRIGGERPARAMS).putExtra(EXTRA_SELECTEDPROFILE, "Labels")
        .putExtra(EXTRA_SYMBOLOGIES, "").putExtra(EXTRA_MINLENGTH, "").putExtra(EXTRA_MAXLENGTH, "")
        .putExtra(EXTRA_STARTSWITH, "AB").putExtra(EXTRA_ENDSWITH, "").putExtra(EXTRA_CONTAINS, ""));
    f.broadcast(new Intent(SET_OPERATIONS).putExtra(EXTRA_SELECTEDPROFILE, "Labels")
        .putExtra(EXTRA_OPERATIONS, "{}{MakeLowerCase({Replace({DecodedData()},-,.)})}"));
    f.broadcast(new Intent(SET_CURRENTPROFILE).putExtra(EXTRA_CURRENTPROFILE, "Labels"));
    // Waiting for the completion broadcast makes sure Labels is current before the first read.
    Await.until("profile made current", () -> f.broadcastSent(SET_CURRENTPROFILE_COMPLETE));

    scanner.read("AB-CD-EF", 5);
    // AB-CD-EF matches the AB trigger, Replace turns each - into . to give AB.CD.EF, and
    // MakeLowerCase gives ab.cd.ef.
    Await.until("edited data typed", () -> f.text().equals("ab.cd.ef"));
    scanner.read("ZZ-11-QQ", 5);
    // Typed text builds up, so the unedited second read is appended to the first.
    Await.until("other data typed as read", () -> f.text().equals("ab.cd.efZZ-11-QQ"));
  }
}
