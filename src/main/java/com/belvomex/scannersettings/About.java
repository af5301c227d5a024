/*
 * Builds the version line for the About screen. It joins a title resource with the versionName
 * from this package's PackageInfo, and falls back to an error resource string when the package
 * lookup fails.
 */
package com.belvomex.scannersettings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class About {

	public static String getString(Context context)
	{
		String versionString = "";
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		try
		{
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionString = context.getString(R.string.scannersettings_versionTitle);
			// The title resource is the prefix and the version name follows it, with nothing
			// inserted between them.
			versionString = versionString + packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			versionString = context.getString(R.string.scannersettings_unableGetApplicationInfo);
		}
		
		return versionString;
	}
}
