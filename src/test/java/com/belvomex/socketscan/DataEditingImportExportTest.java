package com.belvomex.socketscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvomex.testing.Await;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataEditingImportExportTest {
  @Test
  public void exportCheckedProfilesAndImportAFileFromTheBrowser() throws Exception {
    Wedge wedge = Wedge.start();
    try {
      Wedge.profiles("Shipping;Returns", "");
      Wedge.ask(new Intent(SocketScanAndroid.SET_OPERATIONS).putExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE, "Shipping")
          .putExtra(SocketScanAndroid.EXTRA_OPERATIONS, "{}{MakeUpperCase({DecodedData()})}"), SocketScanAndroid.SET_OPERATIONS_COMPLETE);
      ProfilesActivity profiles = Robolectric.buildActivity(ProfilesActivity.class,
          new Intent().putExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE, "")).setup().get();
      profiles.findViewById(R.id.btn_importexport).performClick();
      ImportExportActivity screen = Robolectric.buildActivity(ImportExportActivity.class,
          shadowOf(profiles).getNextStartedActivity()).setup().get();
      ListView list = (ListView) screen.findViewById(R.id.profilesListView);
      Await.until("profiles listed", () -> names(list).equals("Shipping;Returns"));

      screen.findViewById(R.id.btn_export).performClick();
      assertEquals("Please select one or more data editing profiles to export.", ShadowToast.getTextOfLatestToast());
      list.setItemChecked(0, true);
      screen.findViewById(R.id.btn_export).performClick();
      String folder = FileBrowserActivity.getSDPath();
      Await.until("file name asked", () -> ShadowAlertDialog.getLatestAlertDialog() != null
          && ("Path: " + folder).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
      AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
      ((EditText) shadowOf(name).getView()).setText("shipping");
      ProfilesScreenTest.click(name, DialogInterface.BUTTON_POSITIVE);
      File exported = new File(folder, "shipping.xml");
      assertTrue(new String(Files.readAllBytes(exported.toPath()), "UTF-8").contains("profile=Shipping"));

      new File(folder, "old").mkdir();
      importFile(screen);
      Await.until("import refused", () -> "Import failed because this profile name already exists.".equals(ShadowToast.getTextOfLatestToast()));

      Wedge.profiles("Returns", "");
      importFile(screen);
      Await.until("imported profile listed", () -> names(list).equals("Returns;Shipping"));
      assertTrue(Wedge.ask(new Intent(SocketScanAndroid.EXPORT_DATAEDITING).putExtra(SocketScanAndroid.EXTRA_PROFILES, "Shipping"),
          SocketScanAndroid.EXPORT_DATAEDITING_COMPLETE).getStringExtra(SocketScanAndroid.EXTRA_DATAEDITING)
          .contains("operations={}{MakeUpperCase({DecodedData()})}"));
    } finally {
      wedge.stop();
    }
  }

  /** Picks shipping.xml in the file browser, after a look into the folder "old" and back. */
  private static void importFile(ImportExportActivity screen) {
    screen.findViewById(R.id.btn_import).performClick();
    ActivityController<FileBrowserActivity> browser = Robolectric.buildActivity(FileBrowserActivity.class,
        shadowOf(screen).peekNextStartedActivityForResult().intent).setup();
    ListView files = (ListView) ((ViewGroup) browser.get().findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("..:folder;old:folder;shipping.xml:doc", rows(files));
    shadowOf(files).performItemClick(1);
    assertEquals("..:folder", rows(files));
    shadowOf(files).performItemClick(0);
    shadowOf(files).performItemClick(2);
    assertEquals(Activity.RESULT_OK, shadowOf(browser.get()).getResultCode());
    Intent result = shadowOf(browser.get()).getResultIntent();
    assertEquals(new File(FileBrowserActivity.getSDPath(), "shipping.xml").getAbsolutePath(), result.getStringExtra("CURRENTPATH"));
    shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
  }

  private static String rows(ListView files) {
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < files.getCount(); i++) {
      TextView row = (TextView) files.getAdapter().getView(i, null, files);
      int icon = shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId();
      rows.append(i > 0 ? ";" : "").append(row.getText()).append(icon == R.drawable.folder ? ":folder" : icon == R.drawable.doc ? ":doc" : ":?");
    }
    return rows.toString();
  }

  private static String names(ListView list) {
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < list.getCount(); i++) {
      names.append(i > 0 ? ";" : "").append(list.getItemAtPosition(i));
    }
    return names.toString();
  }
}
