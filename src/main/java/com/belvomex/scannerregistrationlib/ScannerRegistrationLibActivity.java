/*
 * A background service that decides, for a scanner's Bluetooth address and app details passed as
 * intent extras, whether to prompt the user to register the scanner. Addresses flagged Donotask in
 * a per-address preferences file are skipped. Otherwise getScannerStatus checks a cached
 * Registered flag or asks the registration server over HTTP. Registered scanners are flagged
 * Donotask; all others get a notification whose "never" and "later" actions go to
 * NotificationReceiver. onHandleIntent copies the extras into fields first, so showNotification
 * can read them.
 */
package com.belvomex.scannerregistrationlib;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ScannerRegistrationLibActivity extends IntentService {
    private String _btAddress;
    private String _applicationId;
    private String _applicationName;
    private String _scanApiType;
    /**
     * A fixed id, so each new notification replaces the last one. It is also sent to
     * NotificationReceiver as EXTRA_NOTIFICATION_ID for cancelling.
     */
    private static final int _notificationId = 38;

    /**
     * These action and extra keys are shared with NotificationReceiver and with the callers that
     * start this service, so their values must stay the same on both sides.
     */
    public static final String ACTION_CLOSE_REGISTER_SCANNER = "com.belvomex.RegisterScanner.close";
    public static final String ACTION_DO_NOT_ASK = "com.belvomex.registration.DO_NOT_ASK";
    public static final String EXTRA_BLUETOOTH_ADDRESS = "com.belvomex.RegisterScanner.BTAddress";
    public static final String EXTRA_APPLICATION_ID = "com.belvomex.RegisterScanner.applicationID";
    public static final String EXTRA_APPLICATION_NAME = "com.belvomex.RegisterScanner.applicationName";
    public static final String EXTRA_NOTIFICATION_ID = "com.belvomex.RegisterScanner.notificationID";
    public static final String EXTRA_SCANAPI_TYPE = "com.belvomex.RegisterScanner.ScanAPIType";

    /**
     * Base address of the registration server, read from the system property
     * "registration.server" so runs and tests can point it at a local server.
     */
    static String server() {
        return System.getProperty("registration.server", "http://support.vendor.example");
    }

    /**
     * The web registration form for a scanner, opened from the notification or AskRegisterActivity.
     */
    static String registrationForm(String btAddress, String applicationId) {
        // Example: model "X1" on release "7.0" gives the platform "X1, Android OS 7.0", which is
        // appended to the query string as it stands.
        String platform = Build.MODEL+", Android OS "+android.os.Build.VERSION.RELEASE;
        return server()+"/registration/form.html?scanner="+btAddress+"&appId="+applicationId+"&platform="+platform;
    }

    /**
     * Interface fields are implicitly public static final, so these are byte constants compared
     * with the int that getScannerStatus returns.
     */
    public interface iRegistrationStatus {
        byte registered = 0;
        byte notRegistered = 1;
        byte unableRegister = 2;
        byte cached = 3;
    }

    public ScannerRegistrationLibActivity() {
        // The name labels the IntentService worker thread, which handles queued intents one at a
        // time.
        super("DeviceRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        _btAddress = intent.getStringExtra(ScannerRegistrationLibActivity.EXTRA_BLUETOOTH_ADDRESS);
        _applicationId = intent.getStringExtra(ScannerRegistrationLibActivity.EXTRA_APPLICATION_ID);
        _applicationName = intent.getStringExtra(ScannerRegistrationLibActivity.EXTRA_APPLICATION_NAME);
        _scanApiType = intent.getStringExtra(ScannerRegistrationLibActivity.EXTRA_SCANAPI_TYPE);

        Debug.Msg(Debug.kTrace,"Receive AppId:"+_applicationId+" Name:"+_applicationName+" BtAddress:"+_btAddress+" Type:"+_scanApiType);

        // A null address, or "NOT AVAILABLE" in any letter case, skips the check entirely.
        if (_btAddress != null && _btAddress.compareToIgnoreCase("NOT AVAILABLE") != 0) {
            SharedPreferences settings = getSharedPreferences(this._btAddress, MODE_PRIVATE);
            // Once Donotask is set, by this method or by the never action, this scanner is not
            // checked again.
            if (settings.getBoolean("Donotask", false) == false) {
                // This runs on the worker thread, so the blocking network call is allowed. Passing
                // false lets a cached Registered flag skip the request.
                int registrationStatus = getScannerStatus(this._btAddress, false);
                if (registrationStatus == iRegistrationStatus.registered) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("Donotask", true);
                    editor.commit();
                } else {
                    showNotification();
                }
            }
        }
    }

    /**
     * When refreshCache is false, a cached "Registered" flag returns registered without network
     * access. When it is true, the flag is cleared and the server is always queried. The call
     * blocks on network I/O.
     */
    public int getScannerStatus(String scannerBluetoothAddress, Boolean refreshCache) {

        // Starts as registered and is lowered only by a non-200 response or a request failure. A
        // 200 keeps this value and caches the Registered flag.
        int status = iRegistrationStatus.registered;
        SharedPreferences settings = getSharedPreferences(scannerBluetoothAddress, MODE_PRIVATE);

        if (refreshCache == true) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("Registered", false);
            editor.commit();
        } else {
            if (settings.getBoolean("Registered", false) == true) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("Registered", true);
                editor.commit();
                return status;
            }
        }

        HttpClient client = new DefaultHttpClient();
        String url = server() + "/registration/scanners/";
        // Example: address "001122AABBCC" requests server()/registration/scanners/001122AABBCC,
        // and any status other than 200 counts as not registered.
        HttpGet getRequest = new HttpGet(url + scannerBluetoothAddress);
        try {
            HttpResponse getResponse = client.execute(getRequest);
            if (getResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("Registered", true);
                editor.commit();
            } else {
                status = iRegistrationStatus.notRegistered;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            status = iRegistrationStatus.unableRegister;
        } catch (IOException e) {
            e.printStackTrace();
            status = iRegistrationStatus.unableRegister;
        } finally {
            // Shutting down the connection manager releases this one-off client's connections,
            // whatever the outcome.
            client.getConnectionManager().shutdown();
        }

        return status;
    }

    private void showNotification() {

        Intent register;
        // From Jelly Bean on, tapping the notification opens the web form directly. Older releases
        // go through AskRegisterActivity, with the address and app id as extras.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            register = new Intent(Intent.ACTION_VIEW);
            register.setData(Uri.parse(registrationForm(_btAddress, _applicationId)));
        } else {
            register = new Intent(this, AskRegisterActivity.class);
            register.putExtra(EXTRA_BLUETOOTH_ADDRESS, _btAddress);
            register.putExtra(EXTRA_APPLICATION_ID, _applicationId);
        }
        PendingIntent pRegister = PendingIntent.getActivity(this, 0, register, 0);

        // add dismiss button
        Intent dismiss = new Intent(this, NotificationReceiver.class);
        dismiss.setAction(ACTION_CLOSE_REGISTER_SCANNER);
        dismiss.putExtra(EXTRA_NOTIFICATION_ID, _notificationId);
        // The two broadcast intents differ by action, so with the same request code they still
        // give separate PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier one, so the
        // current extras are used.
        PendingIntent pDismiss = PendingIntent.getBroadcast(this, 0, dismiss,  PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Action aDismiss = new NotificationCompat.Action(R.drawable.ic_action_clock,
                getString(R.string.later), pDismiss);

        // add do not ask button
        Intent never = new Intent(this, NotificationReceiver.class);
        never.setAction(ACTION_DO_NOT_ASK);
        never.putExtra(EXTRA_NOTIFICATION_ID, _notificationId);
        // The address tells NotificationReceiver which per-address preferences file gets the
        // Donotask flag.
        never.putExtra(EXTRA_BLUETOOTH_ADDRESS, _btAddress);
        PendingIntent pNever = PendingIntent.getBroadcast(this, 0, never,  PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Action aNever = new NotificationCompat.Action(R.drawable.ic_action_halt,
                getString(R.string.never), pNever);

        // Auto-cancel removes the notification only when its body is tapped; for the action
        // buttons, NotificationReceiver cancels it by id.
        Notification notification = new android.support.v7.app.NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_action_shield)
                .setContentTitle(getString(R.string.registerscanner_registerprogram))
                .setContentText(getString(R.string.registerscanner_registernotify))
                .setContentIntent(pRegister)
                .addAction(aNever)
                .addAction(aDismiss)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND).build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(_notificationId, notification);
    }
    /**
     * Sends messages to Android log levels under one tag: kTrace to debug, kWarning to warning,
     * kError to error, and any other level to verbose.
     */
    static class Debug {
        public static final int kTrace=1;
        public static final int kWarning=2;
        public static final int kError=3;
        private static final String kTag="RegisterScanner";
        public static void Msg(int level, String Text)
        {
            if(level == kTrace){
                Log.d(kTag,Text);
            }else if(level == kWarning){
                Log.w(kTag,Text);
            }
            else if(level == kError){
                Log.e(kTag,Text);
            }
            else{
                Log.v(kTag,Text);
            }
        }
    }
}
