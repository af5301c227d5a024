package com.belvomex.socketscan.softkeyboard;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.belvomex.socketscan.R;

/**
 * The input method's settings: the keyboard language and the volume trigger, stored in the
 * preferences SocketScanAndroid reads and listens to.
 */
public class KeyboardPreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("com.belvomex.socketscan_preferences");
        addPreferencesFromResource(R.xml.keyboard_preferences);
    }
}
