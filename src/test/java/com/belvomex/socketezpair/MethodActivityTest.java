/*
 * Checks the method screen: the labels of its two buttons, the About dialog text, and where each
 * button leads. Bluetooth starts the pairing screen with the BluetoothMethod extra set and
 * finishes the method screen. Barcode starts the scanner-type screen.
 */
package com.belvomex.socketezpair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MethodActivityTest {

  @Test
  public void methodScreenOffersBluetoothAndBarcodeAndShowsAbout() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
    MethodActivity method = Robolectric.buildActivity(MethodActivity.class).setup().get();
    Button bluetooth = (Button) method.findViewById(R.id.ButtonBluetooth);
    Button barcode = (Button) method.findViewById(R.id.ButtonBarcode);
    assertEquals(method.getString(R.string.ezpair_methodBluetooth), bluetooth.getText().toString());
    assertEquals(method.getString(R.string.ezpair_methodBarcode), barcode.getText().toString());

    shadowOf(method).clickMenuItem(R.id.itemMenuAbout);
    AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
    String text = shadowOf(about).getMessage().toString();
    assertTrue(text, text.startsWith("EZ Pair: 10.3.1.37") && text.contains("Copyright © 2017"));

    bluetooth.performClick();
    Intent pairing = shadowOf(method).getNextStartedActivity();
    assertEquals(SocketEZPairActivity.class.getName(), pairing.getComponent().getClassName());
    assertTrue(pairing.getBooleanExtra("BluetoothMethod", false));
    assertTrue(method.isFinishing());

    // A fresh activity is built because the first one finished after the Bluetooth click.
    method = Robolectric.buildActivity(MethodActivity.class).setup().get();
    ((Button) method.findViewById(R.id.ButtonBarcode)).performClick();
    assertEquals(ScannerTypeActivity.class.getName(),
        shadowOf(method).getNextStartedActivity().getComponent().getClassName());
  }
}
