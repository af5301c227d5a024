package com.belvomex.socketscan;

import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.testing.Await;
import com.belvomex.testing.InputMethodFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A barcode read by the scanner is typed into the focused field. */
@RunWith(RobolectricTestRunner.class)
public class WedgeTypingTest {
  private static final String VIN = "1HGCM82633A004352";
  @Rule public final InputMethodFixture f = new InputMethodFixture();

  private void setKey(String name, int value) {
    f.broadcast(new Intent(SocketScanAndroid.SET_KEY_CONFIG)
        .putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME, name)
        .putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_VALUE, value));
  }

  @Test
  public void scannedDataIsTypedWithCrLfTabMappedByTheKeySettings() {
    // CR keeps its default, the Enter key event (66); LF is committed as CR (13); TAB is dropped (0)
    setKey(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_LINEFEED_DECODEDDATA, 13);
    setKey(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_TAB_DECODEDDATA, 0);
    SimulatedScanner scanner = f.attachScanner();

    scanner.read("A1\rB2\nC3\tD4", 5);

    Await.until("data typed", () -> f.text().equals("A1\nB2\rC3D4"));
  }

  @Test
  public void vinOptionTrimsCode39ToPrefixLast17AndSuffix() {
    SimulatedScanner scanner = f.attachScanner();
    scanner.set(327687, "#");   // preamble
    scanner.set(327688, "\t");  // postamble, typed as a tab by default
    scanner.setSymbologyStatus(11, 0);
    f.broadcast(new Intent(SocketScanAndroid.SET_VIN_STATUS)
        .putExtra(SocketScanAndroid.EXTRA_VIN_STATUS, true));
    // the VIN option reads the scanner's prefix and suffix, then turns Code 39 on
    Await.until("Code 39 turned on", () -> scanner.getSymbologyStatus(11) == 1);

    scanner.read("#I" + VIN + "\t", 11);
    Await.until("VIN typed", () -> f.text().equals("#" + VIN + "\t"));
    scanner.read("#I" + VIN + "\t", 3);
    Await.until("other symbology typed whole", () -> f.text().endsWith("\t#I" + VIN + "\t"));
  }

  @Test
  public void trimVinLeavesDataNoLongerThanPrefixVinSuffixAsItIs() {
    char[] data = ("#" + VIN + "\t").toCharArray();
    assertSame(data, TrimVIN.trimVIN(data, 11, 1, 1));
  }
}
