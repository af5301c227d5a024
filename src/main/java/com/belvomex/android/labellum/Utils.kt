/*
 * Wraps color, drawable and background calls so labellum views use the newer platform method when
 * the running API level allows it and the older one otherwise.
 */
package com.belvomex.android.labellum

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View

internal fun getColorCompat(context: Context, resId: Int): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        context.resources.getColor(resId, context.theme)
    } else {
        context.resources.getColor(resId)
    }

internal fun getDrawableCompat(context: Context, resId: Int): Drawable =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        context.getDrawable(resId)
    } else {
        context.resources.getDrawable(resId)
    }

internal fun setBackgroundCompat(view: View, drawable: Drawable) {
    val left = view.paddingLeft
    val top = view.paddingTop
    val right = view.paddingRight
    val bottom = view.paddingBottom
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        view.background = drawable
    } else {
        @Suppress("DEPRECATION")
        view.setBackgroundDrawable(drawable)
    }
    // Setting a background can replace the view's padding with the drawable's own padding. The
    // saved values are put back, with the left edge as the only check.
    if (left != view.paddingLeft) {
        view.setPadding(left, top, right, bottom)
    }
}
