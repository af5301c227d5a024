package com.belvomex.scannerregistrationlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import com.belvomex.testing.Await;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pre-Jelly-Bean prompt the notification opens with the scanner's address and application id. */
@RunWith(RobolectricTestRunner.class)
public class AskRegisterActivityTest {
  private static Activity open() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), AskRegisterActivity.class);
    intent.putExtra(ScannerRegistrationLibActivity.EXTRA_BLUETOOTH_ADDRESS, "001A2B3C4D5E");
    intent.putExtra(ScannerRegistrationLibActivity.EXTRA_APPLICATION_ID, "APP");
    return Robolectric.buildActivity(AskRegisterActivity.class, intent).setup().get();
  }

  @After
  public void clearServer() {
    System.clearProperty("registration.server");
  }

  @Test
  public void registerOpensTheFormForThatScannerAndNeverStopsAsking() {
    System.setProperty("registration.server", "http://127.0.0.1:9");
    Activity activity = open();
    assertTrue(((TextView) activity.findViewById(R.id.askregister_message)).getText().toString().contains("001A2B3C4D5E"));

    activity.findViewById(R.id.askregister_register).performClick();
    Intent form = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, form.getAction());
    assertTrue(form.getDataString().startsWith("http://127.0.0.1:9/registration/form.html?scanner=001A2B3C4D5E&appId=APP&platform="));
    assertTrue(activity.isFinishing());

    open().findViewById(R.id.askregister_never).performClick();
    Await.until("do not ask stored", () -> RuntimeEnvironment.getApplication()
        .getSharedPreferences("001A2B3C4D5E", Context.MODE_PRIVATE).getBoolean("Donotask", false));
  }
}
