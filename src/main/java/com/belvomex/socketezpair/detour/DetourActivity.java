/*
 * Lets the user enter a Bluetooth device address, check it, and save it through BluetoothAddress.
 * One button turns Bluetooth on if an adapter exists and it is off, then opens the system Status
 * settings screen. The other button validates the typed text, and only a valid address is saved
 * and closes the activity. Each onResume refills the field from the clipboard when it holds an
 * address, so onCreate must already have bound addressInput.
 */
package com.belvomex.socketezpair.detour;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvomex.android.utils.BluetoothAddress;
import com.belvomex.socketezpair.R;

public class DetourActivity extends AppCompatActivity {
    /**
     * Filled from the clipboard in onResume and read back when Save is pressed.
     */
    private EditText addressInput;
    /**
     * Created once in onCreate; each Save overwrites its value with set() before isValid() decides
     * whether save() runs.
     */
    private BluetoothAddress mBluetoothAddress;

    /**
     * Explicit intent that callers use to start this activity.
     */
    static public Intent getIntent(Context ctx) {
        return new Intent(ctx, DetourActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detour);

        // Built on the application context, not on the activity.
        mBluetoothAddress = new BluetoothAddress(getApplicationContext());

        addressInput = (EditText) findViewById(R.id.input_bdaddress);

        Button btn = (Button) findViewById(R.id.btn_about_phone_status);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // enable Bluetooth if it is off
                BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
                // getDefaultAdapter returns null on a device without Bluetooth; enabling is then
                // skipped, but the settings screen still opens.
                if (bluetooth != null) {
                    if (!bluetooth.isEnabled()) {
                        bluetooth.enable();
                    }
                }

                // open the phone status settings screen
                Intent i = new Intent();
                // Targets a fixed settings activity by package and class instead of using an
                // action.
                i.setComponent(new ComponentName("com.android.settings","com.android.settings.deviceinfo.Status"));
                startActivity(i);
            }
        });

        btn = (Button) findViewById(R.id.btn_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save the Bluetooth address entered in the EditText
                // and close the current Activity
                String address = addressInput.getText().toString();
                mBluetoothAddress.set(address);

                // An invalid address saves nothing and keeps the activity open, showing the error
                // on the field instead.
                if (mBluetoothAddress.isValid())
                {
                    mBluetoothAddress.save();
                    finish();
                }
                else
                {
                    addressInput.setError("Not a valid Bluetooth address");
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // check the Clipboard
        BluetoothAddress bluetoothAddress = new BluetoothAddress(getApplicationContext());
        String address = bluetoothAddress.getAddressFromClipboard();
        // Null leaves the current text; otherwise the field is overwritten on every resume,
        // including the return from the settings screen.
        if (address != null)
            addressInput.setText(address);
    }
}
