package com.belvomex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.scannersettings.ScannerSettingsActivity;
import com.belvomex.socketezpair.MethodActivity;
import com.belvomex.socketscan.SocketScanAndroid;
import com.belvomex.socketscan.home.DefaultActivity;
import com.belvomex.testing.Await;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: each part as Android starts it (the input method service created, the three launcher
 * activities built and resumed), with a PNG of each launcher screen in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
  private ServiceController<SocketScanAndroid> wedge;

  @Before
  public void startInputMethod() {
    SimulatedScanner.reset();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    wedge = Robolectric.buildService(SocketScanAndroid.class).create();
    SimulatedScanner.attach("Scanner 1", SktScanDeviceType.kSktScanDeviceTypeScanner7, "00:11:22:33:44:55");
  }

  @After
  public void stopInputMethod() {
    wedge.destroy();
    SimulatedScanner.reset();
  }

  private static boolean shows(View view, String text) {
    if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
      return view.isShown();
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        if (shows(group.getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  private static <T extends Activity> void start(Class<T> launcher, String name, String text) throws IOException {
    ActivityController<T> controller = Robolectric.buildActivity(launcher).setup();
    View decor = controller.get().getWindow().getDecorView();
    Await.until(name + " showing " + text, () -> shows(decor, text));
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    File screens = new File("target/screens");
    screens.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    controller.pause().stop().destroy();
  }

  @Test
  public void keyboardWedgeHome() throws IOException {
    start(DefaultActivity.class, "keyboard-wedge", "Battery level: 80%");
  }

  @Test
  public void scannerSettings() throws IOException {
    start(ScannerSettingsActivity.class, "scanner-settings", "Scanner 1");
  }

  @Test
  public void ezPair() throws IOException {
    start(MethodActivity.class, "ez-pair", "Pair by Bluetooth");
  }
}
