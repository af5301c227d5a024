package com.belvomex.socketezpair;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class About {

	private static String getString( Context context )
	{
		String aboutInfo;
		
		PackageManager pm = context.getPackageManager();
		try {
			// Looks up this app's own package; flags 0 asks for no extra data.
			PackageInfo pi = pm.getPackageInfo( context.getPackageName(), 0 );
			aboutInfo = context.getString( R.string.ezpair_app_name );
			aboutInfo += ": ";
			// versionName comes from the installed package, not from a constant in code.
			aboutInfo += pi.versionName;
			aboutInfo += "\n\n";
			aboutInfo += context.getString(R.string.ezpair_companyCopyrights, 2017);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			aboutInfo = context.getString( R.string.ezpair_unableGetApplicationInfo );
		}
		
		return aboutInfo;
	}

	public static Dialog createDialog(Context context)
	{
		String aboutMessage = getString( context );
	    return new AlertDialog.Builder( context )
	            .setTitle(R.string.ezpair_menuAbout)
	            .setMessage( aboutMessage )
	            .setPositiveButton(android.R.string.ok, 
	            		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Nothing to do for now
					}
				})
				.create();
	}

}
