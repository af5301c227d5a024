/*
 * Sends a message to Android's log under one shared tag, using debug, warning or error for the
 * three level constants and verbose for any other level.
 */
package com.belvomex.scannersettings;

import android.util.Log;

public final class Debug
{
	public final static int kLevelTrace = 1;
	public final static int kLevelWarning = 2;
	public final static int kLevelError = 3;
	private static String kTag = "ScannerSettings";

    public static void MSG (int level, String expression)
    {
		if (level == kLevelTrace) {
			Log.d(kTag, expression);
		} else if (level == kLevelWarning) {
			Log.w(kTag, expression);
		} else if (level == kLevelError) {
			Log.e(kTag, expression);
		} else {
			Log.v(kTag, expression);
		}
    }
}
