package com.belvomex.scannersettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;
import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.socketscan.SocketScanAndroid;
import com.belvomex.testing.Await;
import com.belvomex.testing.InputMethodFixture;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** ScanAPI ownership between the keyboard wedge input method and the scanner settings screens. */
@RunWith(RobolectricTestRunner.class)
public class ScannerSettingsApplicationTest {
  @Rule public final InputMethodFixture wedge = new InputMethodFixture();
  private final List<String> received = new ArrayList<>();
  private final Application app = RuntimeEnvironment.getApplication();
  private final BroadcastReceiver counter = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent.getAction());
    }
  };
  private SimulatedScanner scanner;

  @Before
  public void setUp() {
    for (String action : new String[] {SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL, SocketScanAndroid.NOTIFY_SCANNER_REMOVAL,
        ScannerSettingsApplication.NOTIFY_SCANNER_ARRIVAL, ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL}) {
      app.registerReceiver(counter, new IntentFilter(action));
    }
    scanner = wedge.attachScanner();
  }

  @After
  public void tearDown() {
    ScannerSettingsRun.close();
    app.unregisterReceiver(counter);
  }

  private int count(String action) {
    return Collections.frequency(received, action);
  }

  @Test
  public void theWedgeLetsScanApiGoToAScreenAndTakesItBackAfterTheLastOne() {
    Await.until("the wedge has the scanner", () -> count(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL) == 1);
    // the home screen's scanner row opens the connected scanner screen while the wedge has ScanAPI
    Intent row = new Intent(app, ConnectedScannerActivity.class)
        .putExtra(ScannerSettingsApplication.EXTRA_DEVICENAME, scanner.getName())
        .putExtra(ScannerSettingsApplication.EXTRA_DEVICETYPE, scanner.getType());
    ConnectedScannerActivity connected = ScannerSettingsRun.start(ConnectedScannerActivity.class, row).get();
    Await.until("the screen gets the scanner", () -> count(ScannerSettingsApplication.NOTIFY_SCANNER_ARRIVAL) == 1);
    assertEquals(1, count(SocketScanAndroid.NOTIFY_SCANNER_REMOVAL));
    TextView firmware = (TextView) connected.findViewById(R.id.firmwareversion);
    Await.until("its firmware", () -> firmware.getText().toString().equals("Firmware: 3.2.1.100 04272016"));

    ScannerSettingsRun.close();
    ShadowLooper.idleMainLooper(ScannerSettingsApplication.RELEASE_DELAY_MS, TimeUnit.MILLISECONDS);
    Await.until("the wedge takes the scanner back", () -> count(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL) == 2);
    assertEquals(1, count(ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL));
  }

  @Test
  public void movingFromOneScreenToTheNextKeepsScanApi() {
    ActivityController<ScannerSettingsActivity> list = ScannerSettingsRun.launch();
    Await.until("the list gets the scanner", () -> ScannerSettingsRun.list(list.get()).getCount() == 1);
    ScannerSettingsRun.tapFirstRow(list.get());
    list.pause();
    ScannerSettingsRun.follow(list.get());
    list.stop();
    ShadowLooper.idleMainLooper(ScannerSettingsApplication.RELEASE_DELAY_MS * 2, TimeUnit.MILLISECONDS);
    assertTrue(scanner.isConnected());
    assertEquals(0, count(ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL));
    assertEquals(1, count(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL));
  }
}
