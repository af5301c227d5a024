/*
 * Checks that the scanner-type screen leads to a pairing screen that shows a barcode of the
 * phone's Bluetooth address, one-dimensional or two-dimensional depending on the button. It also
 * checks that the unknown-scanner button opens the scanner models text. barcodeShown builds the
 * pairing screen from the started intent, reads the bitmap out of its image view and decodes it
 * with ZXing. The assertions therefore check the rendered image, not the string it was made from.
 */
package com.belvomex.socketezpair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerTypeActivityTest {

  /**
   * Clicks a view and returns the intent of the activity it started, or null if it started none.
   */
  private static Intent click(Activity activity, int button) {
    activity.findViewById(button).performClick();
    return shadowOf(activity).getNextStartedActivity();
  }

  private static Result barcodeShown(Intent pairing) throws Exception {
    SocketEZPairActivity activity = Robolectric.buildActivity(SocketEZPairActivity.class, pairing).setup().get();
    // The image view's drawable is expected to be a BitmapDrawable; any other drawable type fails
    // the cast.
    Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ezpair_barcode)).getDrawable()).getBitmap();
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    // Copies all pixels row by row into the array that ZXing's luminance source reads, using the
    // bitmap width as the stride.
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
    // HybridBinarizer turns luminance into black and white, and MultiFormatReader tries the
    // formats it supports; decode throws when no barcode is found, which fails the test.
    return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
  }

  @Test
  public void scannerTypeShowsABarcodeOfThePhoneAddressOrTheScannerModels() throws Exception {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
    MethodActivity method = Robolectric.buildActivity(MethodActivity.class).setup().get();
    Intent type = click(method, R.id.ButtonBarcode);
    ScannerTypeActivity activity = Robolectric.buildActivity(ScannerTypeActivity.class, type).setup().get();

    Result code128 = barcodeShown(click(activity, R.id.ButtonScanner1D));
    assertEquals(BarcodeFormat.CODE_128, code128.getBarcodeFormat());
    // The decoded text is the adapter address set above, without its colons.
    assertEquals("001122AABBCC", code128.getText());
    Result dataMatrix = barcodeShown(click(activity, R.id.ButtonScanner2D));
    assertEquals(BarcodeFormat.DATA_MATRIX, dataMatrix.getBarcodeFormat());
    assertEquals("001122AABBCC", dataMatrix.getText());

    Intent models = click(activity, R.id.ButtonScannerUnknown);
    ScannerModelsActivity modelsActivity = Robolectric.buildActivity(ScannerModelsActivity.class, models).setup().get();
    assertEquals(activity.getString(R.string.ezpair_scannerModels),
        ((TextView) modelsActivity.findViewById(R.id.scanner_models_text)).getText().toString());
  }
}
