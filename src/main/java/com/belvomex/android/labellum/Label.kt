package com.belvomex.android.labellum

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.Window
import android.widget.ImageView

import com.belvomex.utils.SktLogger
import com.belvomex.utils.debug
import com.belvomex.utils.verbose

/**
 *Label View Component
 *
 *A custom view that renders a label drawable in the configured color and,
 * while it is attached, changes the window brightness and keeps the screen on.
 *
 *##XML Attributes
 *
 *labelColor, labelElevation and brightness control the look of a Label View.
 *
 */
class Label(
    context: Context, attrSet: AttributeSet)
    : ImageView(context, attrSet), SktLogger
{
    private var originalBrightnessLevel: Int = -1
    private var window: Window? = null
    private val labelColor: Int
    private val labelElevationPx: Float
    private val targetBrightness: Float

    init {
        // Read the Label attributes
        context
            .obtainStyledAttributes(attrSet, R.styleable.Label)
            .apply {
                try {
                    // Holds a color resource id, not a color value; getColorCompat resolves it
                    // later, and it defaults to white.
                    labelColor = getResourceId(R.styleable.Label_labelColor, android.R.color.white)
                    labelElevationPx = getDimension(R.styleable.Label_labelElevation, 0f)
                    // With base and pbase of 1, "50%" reads as 0.5; when the attribute is absent
                    // the target is 1, full brightness.
                    targetBrightness = getFraction(R.styleable.Label_brightness, 1, 1, 1f)
                } finally {
                    // In finally, so the TypedArray is recycled even if a read throws; it must not
                    // be touched afterwards.
                    recycle()
                }
            }

        // Render the label
        if (!isInEditMode) {
            // Only the layer with the labellum_label id is recolored, and it is mutated first so
            // other drawables loaded from the same resource keep their color.
            val label = getDrawableCompat(context, R.drawable.labellum_label) as LayerDrawable
            val color = getColorCompat(context, labelColor)
            (label
                .findDrawableByLayerId(R.id.labellum_label)
                .mutate()
                as GradientDrawable)
                .setColor(color)

            setBackgroundCompat(this, label)

            // Set the elevation on API 23 and later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                debug { "Changing elevation from $elevation to $labelElevationPx" }
                elevation = labelElevationPx
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        verbose { "onAttachedToWindow() called" }

        // Retrieve the owning window and the current screen brightness.
        val ctx = context
        // Any other context type leaves window null, so setBrightness does nothing, but
        // keepScreenOn still applies.
        window =  when (ctx) {
            is Activity -> ctx.window   // Activity owners
            is Dialog -> ctx.window     // Dialog owners
            else -> null
        }
        // Yields -1 when the setting is missing, which makes onDetachedFromWindow skip the
        // restore.
        originalBrightnessLevel = Settings.System.getInt(
            context.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS,
            -1)

        // Change brightness and keep the screen on for the time this view remains attached
        setBrightness(targetBrightness)
        keepScreenOn = true
    }

    override fun onDetachedFromWindow() {
        verbose { "onDetachedFromWindow() called" }
        // Restore original screen brightness values
        if (originalBrightnessLevel >= 0) {
            setBrightness(originalBrightnessLevel / 255f)
        }
        keepScreenOn = false

        // Called last so the brightness and flag are reset while the view is still attached.
        super.onDetachedFromWindow()
    }

    private fun setBrightness(brightnessLevel: Float) {
        verbose { "setBrightness() called" }
        window?.apply {
            // The params are reassigned rather than only edited so the window applies the change.
            attributes = attributes.apply {
                screenBrightness = brightnessLevel
            }
            debug { "Brightness set to $brightnessLevel" }
        }
    }
}
