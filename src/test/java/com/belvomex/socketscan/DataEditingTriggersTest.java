package com.belvomex.socketscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belvomex.testing.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataEditingTriggersTest {
  @Test
  public void editTheTriggerOfTheCurrentProfile() {
    Wedge wedge = Wedge.start();
    try {
      Wedge.profiles("Shipping", "Shipping");
      ActivityController<ProfilesActivity> profiles = Robolectric.buildActivity(ProfilesActivity.class,
          new Intent().putExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE, "Shipping")).setup();
      Await.until("trigger read", () -> profiles.get().findViewById(R.id.btn_edit_trigger).isEnabled());
      profiles.get().findViewById(R.id.btn_edit_trigger).performClick();
      TriggersActivity triggers = Robolectric.buildActivity(TriggersActivity.class,
          shadowOf(profiles.get()).getNextStartedActivity()).setup().get();
      assertEquals("Any symbology|0|0|||", shown(triggers));

      triggers.findViewById(R.id.btn_add_symbology).performClick();
      AlertDialog symbologies = ShadowAlertDialog.getLatestAlertDialog();
      shadowOf(symbologies).clickOnItem(5);
      shadowOf(symbologies).clickOnItem(15);
      ProfilesScreenTest.click(symbologies, DialogInterface.BUTTON_POSITIVE);
      type(triggers, R.id.text_minlength, "5");
      type(triggers, R.id.text_maxlength, "3");
      triggers.findViewById(R.id.btn_trigger_save).performClick();
      assertEquals("The max length cannot be smaller than the min length.", ShadowToast.getTextOfLatestToast());
      assertFalse(triggers.isFinishing());

      type(triggers, R.id.text_maxlength, "12");
      type(triggers, R.id.text_startsby, "SH");
      type(triggers, R.id.text_endswith, "X");
      type(triggers, R.id.text_contains, "-");
      assertEquals("Code 128;QR Code|5|12|SH|X|-", shown(triggers));
      triggers.findViewById(R.id.btn_trigger_save).performClick();
      Await.until("triggers saved", triggers::isFinishing);

      profiles.pause().resume();
      Await.until("saved trigger shown", () -> ProfilesScreenTest.shown(profiles.get()).equals(
          "Shipping|Shipping|Code 128;QR Code, min length is 5, max length is 12, starts by SH, ends with X, contains -|"));
    } finally {
      wedge.stop();
    }
  }

  private static void type(TriggersActivity triggers, int id, String text) {
    ((EditText) triggers.findViewById(id)).setText(text);
  }

  private static String shown(TriggersActivity triggers) {
    StringBuilder text = new StringBuilder();
    for (int id : new int[] {R.id.textViewSymbologySelected, R.id.text_minlength, R.id.text_maxlength,
        R.id.text_startsby, R.id.text_endswith, R.id.text_contains}) {
      text.append(text.length() > 0 ? "|" : "").append(((TextView) triggers.findViewById(id)).getText());
    }
    return text.toString();
  }
}
