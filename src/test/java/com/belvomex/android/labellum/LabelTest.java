package com.belvomex.android.labellum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelTest {

  private static int layerColor(Label label) {
    LayerDrawable background = (LayerDrawable) label.getBackground();
    GradientDrawable layer = (GradientDrawable) background.findDrawableByLayerId(R.id.labellum_label);
    return layer.getColor().getDefaultColor();
  }

  @Test
  public void attachedLabelSetsColourElevationAndBrightnessAndDetachRestoresThem() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.labelColor, "@android:color/holo_red_dark")
        .addAttribute(R.attr.labelElevation, "6px")
        .addAttribute(R.attr.brightness, "25%")
        .build();
    Label label = new Label(activity, attrs);

    assertEquals(activity.getResources().getColor(android.R.color.holo_red_dark), layerColor(label));
    assertEquals(6f, label.getElevation(), 0.001f);

    FrameLayout root = new FrameLayout(activity);
    activity.setContentView(root);
    root.addView(label);
    assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    assertTrue(label.getKeepScreenOn());

    root.removeView(label);
    // the system setting runs 0..255, the window 0..1
    assertEquals(0.8f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    assertFalse(label.getKeepScreenOn());
  }

  @Test
  public void labelWithoutAttributesIsWhiteAtFullBrightness() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Label label = new Label(activity, Robolectric.buildAttributeSet().build());
    assertEquals(Color.WHITE, layerColor(label));

    ((ViewGroup) activity.findViewById(android.R.id.content)).addView(label);
    assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
  }
}
