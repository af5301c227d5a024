/*
 * Setup step for connecting a scanner: it is done while the scanning service has reported a device
 * arrival with no removal since. open registers for arrival and removal broadcasts and then
 * requests an arrival notification, so a scanner connected earlier is picked up. Each broadcast
 * sets the flag and refreshes the list.
 */
package com.belvomex.socketscan.home.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.belvomex.socketezpair.MethodActivity;
import com.belvomex.socketscan.R;
import com.belvomex.socketscan.SocketScanAndroid;

public class ConnectScannerSetupItem extends BaseSetupItem {
    /**
     * False until an arrival broadcast is received, including before open has run.
     */
    private boolean isDeviceConnected;
    private final String title;
    private final String help;

    public ConnectScannerSetupItem(@NonNull Context ctx, ISetupListItemListener listener) {
        super(ctx, listener);

        title = ctx.getString(R.string.setup_device_title);
        help =  ctx.getString(R.string.setup_device_help);
    }

    @Override
    public void open() {
        mContext.registerReceiver(mReceiver, new IntentFilter(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL));
        mContext.registerReceiver(mReceiver, new IntentFilter(SocketScanAndroid.NOTIFY_SCANNER_REMOVAL));
        // Sent after both registrations so a reply reaches mReceiver.
        Intent intent = new Intent(SocketScanAndroid.GET_DEVICE_ARRIVAL_NOTIFICATION);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void close() {
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public boolean isDone() {
        return isDeviceConnected;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getHelpText() {
        return help;
    }

    @Override
    public String getExtendedHelpText() {
        return "";
    }

    @Override
    public void onClick() {
        // Once a scanner is connected, taps do nothing; otherwise MethodActivity is started.
        if(!isDone()) {
            mContext.startActivity(new Intent(mContext, MethodActivity.class));
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL)) {
                isDeviceConnected = true;
                // Refresh so the checkbox reflects the new flag.
                mListener.notifyItemChanged();
            } else if (action.equals(SocketScanAndroid.NOTIFY_SCANNER_REMOVAL)) {
                isDeviceConnected = false;
                mListener.notifyItemChanged();
            }
        }
    };
}
