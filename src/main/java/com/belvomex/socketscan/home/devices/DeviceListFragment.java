/*
 * Shows a one-row list describing the connected scanner and its battery level, and keeps it
 * current from broadcasts sent by the scanning service. The single slot in mDevices holds either
 * the shared NO_DEVICE placeholder or a DeviceInfo built from an arrival broadcast. setDevice and
 * unsetDevice swap that slot and set the list view's clickable flag, which the item click listener
 * reads so taps on the placeholder are ignored. onResume resets to the placeholder, registers the
 * receiver and then asks for arrival notifications, so the row is rebuilt on each resume; onPause
 * unregisters the receiver.
 */
package com.belvomex.socketscan.home.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.scannersettings.ConnectedScannerActivity;
import com.belvomex.scannersettings.DeviceInfo;
import com.belvomex.scannersettings.ScannerSettingsApplication;
import com.belvomex.socketscan.SocketScanAndroid;
import com.belvomex.socketscan.home.DefaultActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends ListFragment {
    /**
     * Shared placeholder shown whenever no scanner is connected; setDeviceBattery compares the
     * slot against it so a battery level is never written onto it.
     */
    private static final DeviceInfo NO_DEVICE = new DeviceInfo("No device connected", null, SktScanDeviceType.kSktScanDeviceTypeNone);
    private List<DeviceInfo> mDevices;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The placeholder's battery text is set here because the constant is built without a
        // battery level.
        NO_DEVICE.setBatteryLevel("n/a");

        // Capacity one: the list only ever holds one entry at index 0, which setDevice and
        // unsetDevice replace rather than add to.
        mDevices = new ArrayList<>(1);
        mDevices.add(NO_DEVICE);

        ArrayAdapter<DeviceInfo> adapter = new ArrayAdapter<DeviceInfo>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, mDevices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base adapter fills text1 from the item's toString; both rows are then
                // overwritten with the name and a battery caption, e.g. "Battery level: n/a" for
                // the placeholder.
                View view = super.getView(position, convertView, parent);
                TextView t1 = (TextView) view.findViewById(android.R.id.text1);
                TextView t2 = (TextView) view.findViewById(android.R.id.text2);

                t1.setText(mDevices.get(position).getName());
                t2.setText("Battery level: " + mDevices.get(position).getBatteryLevel());

                return view;
            }
        };
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts from the placeholder so a scanner that went away while paused is not shown; the
        // arrival request below brings the row back if a scanner is still connected.
        unsetDevice();
        IntentFilter filter = new IntentFilter(SocketScanAndroid.GET_DEVICE_BATTERY_COMPLETE);
        getContext().registerReceiver(_newItemsReceiver, filter);
        IntentFilter filter1 = new IntentFilter(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL);
        getContext().registerReceiver(_newItemsReceiver, filter1);
        IntentFilter filter2 = new IntentFilter(SocketScanAndroid.NOTIFY_SCANNER_REMOVAL);
        getContext().registerReceiver(_newItemsReceiver, filter2);
        IntentFilter filter3 = new IntentFilter(SocketScanAndroid.NOTIFY_SCANAPI_CLOSE);
        getContext().registerReceiver(_newItemsReceiver, filter3);
        IntentFilter filter4 = new IntentFilter(SocketScanAndroid.ACTION_DISPLAY_MESSAGE);
        getContext().registerReceiver(_newItemsReceiver, filter4);

        // Sent only after the receiver is registered, so an arrival broadcast sent in reply is not
        // missed.
        Intent intent5 = new Intent(SocketScanAndroid.GET_DEVICE_ARRIVAL_NOTIFICATION);
        getContext().sendBroadcast(intent5);
    }

    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(_newItemsReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts non-clickable to match the placeholder row set up in onCreate.
        getListView().setClickable(false);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the placeholder is shown; setDevice and unsetDevice keep
                // this flag in step with the row.
                if (!parent.isClickable()) {
                    return;
                }
                DeviceInfo device = (DeviceInfo) getListAdapter().getItem(position);
                Intent i = new Intent(getContext(), ConnectedScannerActivity.class);
                i.putExtra(ScannerSettingsApplication.EXTRA_DEVICENAME, device.getName());
                i.putExtra(ScannerSettingsApplication.EXTRA_DEVICETYPE, device.getType());
                startActivity(i);
            }
        });
    }

    @Override
    public ArrayAdapter getListAdapter() {
        return (ArrayAdapter) super.getListAdapter();
    }

    public void setListAdapter(ArrayAdapter adapter) {
        super.setListAdapter(adapter);
    }

    /**
     * Application context, so the receiver is registered and unregistered on the same object
     * across resume and pause; requires the fragment to be attached to an activity.
     */
    public Context getContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * Replaces the row with a new entry whose battery level is not yet known; the arrival handler
     * requests the level right after calling this.
     */
    public void setDevice(String name, long type) {
        mDevices.set(0, new DeviceInfo(name, null, type));
        getListView().setClickable(true);
        getListAdapter().notifyDataSetChanged();
    }

    public void unsetDevice() {
        mDevices.set(0, NO_DEVICE);
        getListView().setClickable(false);
        getListAdapter().notifyDataSetChanged();
    }

    /**
     * Only a real device is updated; a battery result that arrives after removal would otherwise
     * land on the placeholder.
     */
    private void setDeviceBattery(String level) {
        DeviceInfo d = mDevices.get(0);
        if(!NO_DEVICE.equals(d)) {
            d.setBatteryLevel(level);
            getListAdapter().notifyDataSetChanged();
        }
    }

    private final BroadcastReceiver _newItemsReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL)){
                String name = intent.getStringExtra(SocketScanAndroid.EXTRA_DEVICE_NAME);
                // A missing type extra falls back to the unknown Bluetooth type.
                long type = intent.getLongExtra(SocketScanAndroid.EXTRA_DEVICE_TYPE, SktScanDeviceType.kSktScanDeviceTypeBtUnknown);
                setDevice(name, type);

                // The battery level is fetched right after arrival; the reply comes back as
                // GET_DEVICE_BATTERY_COMPLETE and is handled by setDeviceBattery.
                Intent i = new Intent(SocketScanAndroid.GET_DEVICE_BATTERY);
                getContext().sendBroadcast(i);
            }else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.GET_DEVICE_BATTERY_COMPLETE)){
                String battery = intent.getStringExtra(SocketScanAndroid.EXTRA_DEVICE_BATTERY);
                setDeviceBattery(battery);
            }else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.NOTIFY_SCANNER_REMOVAL)) {
                unsetDevice();
            }else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.NOTIFY_SCANAPI_CLOSE)) {
                unsetDevice();
                SocketScanAndroid.Debug.Msg(SocketScanAndroid.Debug.kTrace, "Receive notification ScanAPI has been closed" );
            }else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.ACTION_DISPLAY_MESSAGE)){
                String message = intent.getStringExtra(SocketScanAndroid.EXTRA_MESSAGE);
                SocketScanAndroid.Debug.Msg(SocketScanAndroid.Debug.kTrace, "Receive an error message to display: " + message);
                // Null or empty messages are only logged; others are shown by the host activity,
                // which must be a DefaultActivity for the cast below.
                if(message != null && message.length() > 0) {
                    ((DefaultActivity)getActivity()).showMessage(message);
                }
            }
        }
    };
}
