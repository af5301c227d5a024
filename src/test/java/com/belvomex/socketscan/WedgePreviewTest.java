package com.belvomex.socketscan;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.testing.Await;
import com.belvomex.testing.InputMethodFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With a preview service enabled, decoded data goes through it before it is typed. */
@RunWith(RobolectricTestRunner.class)
public class WedgePreviewTest {
  @Rule public final InputMethodFixture f = new InputMethodFixture();

  /** The preview intent the input method started, or null. */
  private Intent previewStarted() {
    Intent started;
    while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      if ("com.belvomex.scanpreview.Preview".equals(started.getAction())) {
        return started;
      }
    }
    return null;
  }

  @Test
  public void previewServiceReversesDataWhenEnabled() {
    SimulatedScanner scanner = f.attachScanner();
    scanner.read(" ab1 ", 5);
    Await.until("typed as scanned while the preview is disabled", () -> f.text().equals(" ab1 "));

    Context context = RuntimeEnvironment.getApplication();
    context.getPackageManager().setComponentEnabledSetting(
        new ComponentName(context, PreviewExample.class),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    scanner.read(" cd2\n", 5);
    Intent[] preview = new Intent[1];
    Await.until("preview service started", () -> (preview[0] = previewStarted()) != null);
    // Android then starts the preview service, which broadcasts the data back to the input method
    Robolectric.buildService(PreviewExample.class, preview[0]).create().startCommand(0, 1);
    Await.until("previewed data typed", () -> f.text().equals(" ab1 2dc"));
  }
}
