/*
 * Setup step for the Bluetooth radio: it is done when the default adapter exists and is on, and it
 * is unavailable when the device has no adapter. Tapping turns the radio on, or asks for
 * confirmation before turning it off. Between open and close a receiver watches adapter state
 * changes and asks the listener to refresh the list.
 */
package com.belvomex.socketscan.home.setup;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.belvomex.socketscan.R;

public class BluetoothSetupItem extends BaseSetupItem {
    private final String title;
    private final String help;
    private final String notSupported;
    /**
     * Null on devices without Bluetooth; isEnabled, isDone and getHelpText all key off that.
     */
    private BluetoothAdapter adapter;

    public BluetoothSetupItem(@NonNull Context ctx, ISetupListItemListener listener) {
        super(ctx, listener);

        title =         ctx.getString(R.string.setup_bluetooth_title);
        help =          ctx.getString(R.string.setup_bluetooth_help);
        notSupported =  ctx.getString(R.string.setup_bluetooth_not_supported);
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void open() {
        // Must be matched by exactly one close, since unregistering a receiver that is not
        // registered throws.
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void close() {
        mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public boolean isDone() {
        // A missing adapter counts as not done and is never queried.
        return isEnabled() ? adapter.isEnabled() : false;
    }

    @Override
    public boolean isEnabled() {
        return adapter != null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getHelpText() {
        // Without an adapter the step shows the not-supported text instead of the instructions.
        return isEnabled() ? help : notSupported;
    }

    @Override
    public String getExtendedHelpText() {
        return "";
    }

    @Override
    public void onClick() {
        // The direction follows the current state: an off radio is turned on directly, while an on
        // radio goes through the confirmation dialog first.
        if(!isDone()) {
            adapter.enable();
        } else {
            disableBluetoothConfirmationDialog();
        }
    }

    private void disableBluetoothConfirmationDialog() {
        new AlertDialog.Builder(mContext)
            .setMessage(R.string.setup_bluetooth_disable_dialog)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The result is reported back through mReceiver once the adapter reaches the
                    // off state.
                    adapter.disable();
                }
            })
            .show();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Defaults to -1, which matches no case, so a missing extra does nothing; the
                    // transitional turning-on and turning-off states are also ignored, so the list
                    // refreshes only once the radio settles.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch(state) {
                        case BluetoothAdapter.STATE_ON:
                            if(mListener != null)
                                mListener.notifyItemChanged();
                            break;

                        case BluetoothAdapter.STATE_OFF:
                            if(mListener != null)
                                mListener.notifyItemChanged();
                            break;
                    }
            }
        }
    };
}
