package com.belvomex.socketscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belvomex.socketscan.home.DefaultActivity;
import com.belvomex.testing.Await;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest extends WedgeTest {
  @Test
  public void showsVersionCopyrightAndTheScanApiVersionOfTheRunningInputMethod() {
    DefaultActivity home = Robolectric.buildActivity(DefaultActivity.class).setup().get();
    shadowOf(home).clickMenuItem(R.id.menu_about);
    AboutActivity about = started(home, AboutActivity.class);
    assertEquals("Version 10.3.1.37", text(about, R.id.programVersion));
    assertEquals("Copyright © 2017 BelvoMex. All rights reserved.", text(about, R.id.copyrights));
    // The version arrives later, so the check polls until the line matches the version held by the
    // running input method.
    Await.until("ScanAPI version shown", () -> text(about, R.id.apiver).equals("ScanAPI version: " + ime._scanAPIVersion));
    assertTrue(ime._scanAPIVersion, ime._scanAPIVersion.startsWith("10.3."));
  }

  @Test
  public void saysNotStartedWhenNoInputMethodAnswers() {
    stopInputMethod();
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    assertEquals("ScanAPI version: requesting…", text(about, R.id.apiver));
    // Thirteen seconds of looper time let the request run out, after which the text must have
    // changed from requesting to not started.
    ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
    assertEquals("ScanAPI version: not started", text(about, R.id.apiver));
  }
}
