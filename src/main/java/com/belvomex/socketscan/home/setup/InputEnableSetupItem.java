/*
 * Setup step that is done once this app's input method appears among the system's enabled input
 * methods. Tapping opens the system input method settings so the user can enable it.
 */
package com.belvomex.socketscan.home.setup;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.belvomex.socketscan.R;

public class InputEnableSetupItem extends BaseSetupItem {
    private final String title;
    private final String help;
    /**
     * Set only between open and close; while it is null, isDone reports false.
     */
    private InputMethodManager mImeManager;

    public InputEnableSetupItem(@NonNull Context ctx, ISetupListItemListener listener) {
        super(ctx, listener);

        title = ctx.getString(R.string.setup_input_enable_title);
        help = ctx.getString(R.string.setup_input_enable_help);
    }

    @Override
    public void open() {
        mImeManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void close() {
        mImeManager = null;
    }

    @Override
    public boolean isDone() {
        if(mImeManager != null) {
            Log.v(TAG, String.format("Searching enabled input methods for SocketScan"));
            // Compares each enabled input method's package with a fixed package name; the first
            // match ends the search, and an empty list yields false.
            for(InputMethodInfo ime : mImeManager.getEnabledInputMethodList()) {
                Log.v(TAG, String.format("Checking input method %s", ime.getPackageName()));
                if(ime.getPackageName().equals("com.BelvoMex.SocketScan")) {
                    Log.d(TAG, String.format("Found SocketScan"));
                    return true;
                }
            }
        }

        return false;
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
        // This step registers no receiver, so its checkbox changes only when the list is bound
        // again.
        mContext.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
    }

    private static final String TAG = InputEnableSetupItem.class.getName();
}
