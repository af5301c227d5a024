/*
 * Asks the user whether to register the Bluetooth scanner whose address comes in the starting
 * intent, and acts on one of three buttons. Register builds the web registration form address from
 * that scanner address and the application ID and opens it with ACTION_VIEW. Later simply closes
 * the screen. Never sends an ACTION_DO_NOT_ASK broadcast to NotificationReceiver that carries the
 * scanner address. Every button finishes the screen, so each choice is taken once.
 */
package com.belvomex.scannerregistrationlib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Before Jelly Bean the notification opens this screen: it asks the user to register the scanner
 * and offers the same web registration form, later or never.
 */
public class AskRegisterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.askregisterdialog);

        // getStringExtra gives null when the extra is missing. Both values are then passed on as
        // they are, to the message format and to the form builder.
        final String btAddress = getIntent().getStringExtra(ScannerRegistrationLibActivity.EXTRA_BLUETOOTH_ADDRESS);
        final String applicationId = getIntent().getStringExtra(ScannerRegistrationLibActivity.EXTRA_APPLICATION_ID);
        ((TextView) findViewById(R.id.askregister_message)).setText(getString(R.string.registerscanner_askregister, btAddress));

        findViewById(R.id.askregister_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form address comes from ScannerRegistrationLibActivity.registrationForm. Any
                // app that handles ACTION_VIEW for that address opens it, and the dialog then
                // finishes so it does not stay behind.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ScannerRegistrationLibActivity.registrationForm(btAddress, applicationId))));
                finish();
            }
        });
        findViewById(R.id.askregister_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.askregister_never).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the notification's "never" action: NotificationReceiver stores "do not ask"
                Intent never = new Intent(AskRegisterActivity.this, NotificationReceiver.class);
                never.setAction(ScannerRegistrationLibActivity.ACTION_DO_NOT_ASK);
                // The scanner address is the only extra in the broadcast. The "do not ask" choice
                // is therefore tied to this one scanner.
                never.putExtra(ScannerRegistrationLibActivity.EXTRA_BLUETOOTH_ADDRESS, btAddress);
                sendBroadcast(never);
                finish();
            }
        });
    }
}
