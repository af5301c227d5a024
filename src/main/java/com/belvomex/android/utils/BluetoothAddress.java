/*
 * Works out this device's Bluetooth address as twelve uppercase hex digits with no colons. get()
 * tries, in order, an address already set on the instance, a copy saved in the default shared
 * preferences, and the Bluetooth adapter, with a secure-setting fallback. A newly found address
 * goes through set() and then save(), so later calls read it from preferences.
 * getAddressFromClipboard() checks clipboard text against the same format.
 */
package com.belvomex.android.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class BluetoothAddress {
    /**
     * Only set() writes this field, so it is always in cleaned form; get(), isValid() and save()
     * all read it.
     */
    private String address;
    private Context context;

    static private final String PREF_BDADDRESS = "bdaddress";
    /**
     * Matches only uppercase hex with no separators, so text must pass through clean() first;
     * "00:11:22:aa:bb:cc" fails as it stands.
     */
    static private final String REGEX_BDADDRESS = "[A-F0-9]{12}";

    public BluetoothAddress(Context ctx) {
        this.context = ctx;
    }

    public String get() {
        String bdaddress = null;
        // An address set on this instance wins over preferences and hardware; an empty string
        // counts as unset.
        if (this.address != null && this.address.length() != 0) {
            bdaddress = this.address;
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            bdaddress = prefs.getString(PREF_BDADDRESS, null);
            // The adapter is queried only when nothing was saved, so once a valid address is
            // stored later calls skip the hardware lookup.
            if (bdaddress == null) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    bdaddress = adapter.getAddress();
                    // Fall back to the secure setting when the adapter hides the real address
                    if ("02:00:00:00:00:00".equals(bdaddress)) {
                        bdaddress = android.provider.Settings.Secure.getString(this.context.getContentResolver(),
                                "bluetooth_address");
                    }
                    if (bdaddress != null) {
                        bdaddress = bdaddress.replace(":", "");
                        set(bdaddress);
                        save();
                    }
                }
            }
            if (bdaddress != null) {
                // A preference value is normalised as well, for example "00:11:22:aa:bb:cc"
                // becomes "001122AABBCC".
                bdaddress = clean(bdaddress);
            }
        }
        return bdaddress;
    }

    /**
     * Check if there is a valid bluetooth address in the clipboard.
     *
     * @return null if there is no valid bluetooth address in the clipboard, the
     *         address otherwise.
     */
    public String getAddressFromClipboard() {
        String clip = null;
        CharSequence clipText = null;
        // Before Honeycomb only the text clipboard API exists. Later releases read the first item
        // of the primary clip, and an absent or empty clip gives null text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipText = clipboard.getText();
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipdata = clipboard.getPrimaryClip();
            clipText = clipdata != null && clipdata.getItemCount() > 0 ? clipdata.getItemAt(0).getText() : null;
        }
        if (clipText != null) {
            clip = clipText.toString();
            // The cleaned form is what gets tested, but the raw clip is returned. So
            // "00:11:22:aa:bb:cc" passes and comes back with its colons and lowercase letters.
            if (clean(clip).matches(REGEX_BDADDRESS)) {
                return clip;
            }
        }
        return null;
    }

    public boolean isValid() {
        return this.address.matches(REGEX_BDADDRESS);
    }

    public void save() {
        if (isValid()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_BDADDRESS, this.address);
            // Releases after Gingerbread write with the asynchronous apply(); older ones use the
            // blocking commit().
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                editor.apply();
            } else {
                editor.commit();
            }
        }
    }

    public void set(String address) {
        this.address = clean(address);
    }

    private String clean(String bdaddress) {
        // Locale.ENGLISH keeps the uppercasing the same whatever the device locale is.
        return bdaddress.replace(":", "").toUpperCase(Locale.ENGLISH);
    }
}
