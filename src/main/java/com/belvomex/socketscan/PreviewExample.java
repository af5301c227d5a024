/*
 * Service that takes decoded data from the starting intent, trims it and reverses its characters,
 * then broadcasts the result as NOTIFY_DECODED_DATA. It returns START_NOT_STICKY so it is not
 * restarted after being killed, and it refuses binding.
 */
package com.belvomex.socketscan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class PreviewExample extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // take the decoded data from the intent
        String decodedData = intent.getStringExtra(SocketScanAndroid.EXTRA_DECODED_DATA).trim();
        // create the char array reversed
        char[] outData = new StringBuilder(decodedData).reverse().toString().toCharArray();

        // send the notification
        Intent i = new Intent(SocketScanAndroid.NOTIFY_DECODED_DATA);
        // The extra is put as a char array, not as a String like the incoming value.
        i.putExtra(SocketScanAndroid.EXTRA_DECODED_DATA, outData);
        sendBroadcast(i);

        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
