package com.belvomex.socketscan;

import android.app.Activity;

/**
 * Browses folders and files and returns the chosen file's path in the extra CURRENTPATH.
 */
public class FileBrowserActivity extends Activity {
	public static String getSDPath() {
		return null;
	}
}
