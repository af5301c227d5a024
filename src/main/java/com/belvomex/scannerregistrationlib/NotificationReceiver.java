/*
 * Handles the broadcasts from the registration notification's two action buttons. The do-not-ask
 * action sets a Donotask flag in the scanner's per-address preferences, and both actions then
 * cancel the notification by its id. Afterwards it broadcasts ACTION_CLOSE_SYSTEM_DIALOGS.
 */
package com.belvomex.scannerregistrationlib;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		 switch (intent.getAction()) {
        case ScannerRegistrationLibActivity.ACTION_DO_NOT_ASK:
        	String bdAddress = intent.getStringExtra(ScannerRegistrationLibActivity.EXTRA_BLUETOOTH_ADDRESS);
    		// The preferences file is named after the Bluetooth address, and the registration
    		// service reads Donotask from this same file.
    		SharedPreferences settings = context.getSharedPreferences(bdAddress, Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putBoolean("Donotask", true);
    		editor.commit();
        // The do-not-ask case has no break, so it falls through here and its notification is
        // cancelled too.
        case ScannerRegistrationLibActivity.ACTION_CLOSE_REGISTER_SCANNER:
            int id = intent.getIntExtra(ScannerRegistrationLibActivity.EXTRA_NOTIFICATION_ID,0);
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(id);            
            break;
		 }
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

}
