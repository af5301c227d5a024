/*
 * Setup step that is done when the system's default input method is this app's input method. It is
 * enabled only once that input method is enabled, so it depends on the enable step. Between open
 * and close it holds the manager used for that check and for the picker. A receiver for input
 * method changes asks the listener to refresh.
 */
package com.belvomex.socketscan.home.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.belvomex.socketscan.R;
import com.belvomex.socketscan.SocketScanAndroid;

public class InputSelectSetupItem extends BaseSetupItem {
    private final String title;
    private final String help;
    /**
     * Non-null only between open and close; while it is null, isEnabled returns false, and onClick
     * requires open to have run.
     */
    private InputMethodManager mImeManager;
    private static String TAG = InputSelectSetupItem.class.getName();

    public InputSelectSetupItem(@NonNull Context ctx, ISetupListItemListener listener) {
        super(ctx, listener);

        title = ctx.getString(R.string.setup_input_select_title);
        help = ctx.getString(R.string.setup_input_select_help);
    }

    @Override
    public void open() {
        mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED));
        mImeManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void close() {
        mContext.unregisterReceiver(mReceiver);
        mImeManager = null;
    }

    @Override
    public boolean isDone() {
        // Reads the secure default-input-method setting directly, so this check works whether or
        // not the step is open.
        String name = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        return SocketScanAndroid.INPUT_METHOD_INFO_ID.equals(name);
    }

    @Override
    public boolean isEnabled() {
        // Same package test as the enable step, so this step's checkbox is usable only after this
        // app's input method has been enabled.
        if(mImeManager != null) {
            for (InputMethodInfo ime : mImeManager.getEnabledInputMethodList()) {
                Log.v(TAG, String.format("Checking input method %s", ime.getPackageName()));
                if(ime.getPackageName().equals("com.BelvoMex.SocketScan")) {
                    return true;
                }
            }
        }

        return false;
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
        // Opens the system picker; the resulting change arrives as ACTION_INPUT_METHOD_CHANGED and
        // refreshes the list.
        mImeManager.showInputMethodPicker();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()) {
                case Intent.ACTION_INPUT_METHOD_CHANGED:
                    if(mListener != null)
                        mListener.notifyItemChanged();
                    break;
            }
        }
    };

}
