/*
 * Finds the input method's settings activity as Android finds it: it queries the input method
 * service and reads the settings activity that the service's metadata names. The test then drives
 * the activity's list. Item 1 toggles the volume trigger, checked by whether volume-up is consumed
 * and a trigger value reaches the scanner. Item 0 opens the language dialog, whose choice is
 * checked by a key's row once input restarts.
 */
package com.belvomex.socketscan.softkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;

import com.belvomex.scanapi.SimulatedScanner;
import com.belvomex.testing.Await;
import com.belvomex.testing.InputMethodFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The input method's settings screen turns the volume trigger on and off and picks the language. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardPreferencesTest {
  @Rule public final InputMethodFixture f = new InputMethodFixture();

  @Test
  public void settingsScreenSwitchesTheVolumeTriggerAndTheLanguage() throws Exception {
    SimulatedScanner scanner = f.attachScanner();
    PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    // GET_META_DATA is needed so the input method metadata, which names the settings activity,
    // comes with the result.
    ResolveInfo service = pm.queryIntentServices(new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
    String settingsActivity = new InputMethodInfo(RuntimeEnvironment.getApplication(), service).getSettingsActivity();
    PreferenceActivity settings = (PreferenceActivity) Robolectric
        .buildActivity(Class.forName(settingsActivity).asSubclass(Activity.class)).setup().get();

    // The first click turns the volume trigger on and the click at the next toggle turns it off.
    shadowOf(settings.getListView()).performItemClick(1);
    assertTrue(f.volumeUp());
    // The scanner receives the character with value 1 under this property once the trigger fires.
    Await.until("trigger set on the scanner", () -> Character.valueOf((char) 1).equals(scanner.get(1179653)));
    shadowOf(settings.getListView()).performItemClick(1);
    assertFalse(f.volumeUp());

    f.show();
    // In the default layout 'y' is on the top row.
    assertEquals(0, f.key('y').y);
    shadowOf(settings.getListView()).performItemClick(0);
    AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(languages).clickOnItem(2);
    // the choice posts the dialog's dismissal to its window, where Robolectric leaves it; dismiss as it would
    languages.dismiss();
    // Runs the dismissal and any work it posts before input restarts.
    shadowOf(Looper.getMainLooper()).idle();
    f.startInput(true);
    // Item 2 is the French layout, where 'a' moves to the top row.
    assertEquals("French keyboard: a on the top row", 0, f.key('a').y);
  }
}
