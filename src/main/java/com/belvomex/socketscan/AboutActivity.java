package com.belvomex.socketscan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * About activity to display information about this application and the Scan API
 * version
 * 
 * The scan API version value is obtained by sending broadcast message to the
 * Socket Scan Service, and then by receiving the same message informing the
 * value of the Scan API
 */
public class AboutActivity extends AppCompatActivity
{
    /*
     * we use 1 as special message with the handler to process each second
     */
    private final int REQUEST_SCANAPI_VERSION = 1;

    /*
     * counter used to send a message to the Socket Scan Service to obtain the
     * Scan API version
     */
    private int askingVersionCount = 0;

    /*
     * In order to send a message with a controlled timer, we use a message
     * handler object
     */
	private Handler _handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case REQUEST_SCANAPI_VERSION:
                {
                    // we continue to ask for the scan API version to be updated in the view:
                    // - until the service receive the request and responds
                    // - or until 7 more requests have been sent
                    if (askingVersionCount< 7)
                    {
                        askingVersionCount ++;
                        Intent intent = new Intent(SocketScanAndroid.GET_SCANAPI_VERSION);
                        sendBroadcast(intent);

                        _handler.sendEmptyMessageDelayed(REQUEST_SCANAPI_VERSION, 1000);

                    }
                    else if (askingVersionCount != 10)
                    {
                        String version = getString(R.string.scanapi_not_started_);
                        _apiVersion.setText(getString(R.string.aboutScanApiLabel)+version);
                    }
                }
                break;
            }

            return false;
        }
    });

	/*
	 * text view to display the Scan API version
	 */
	private TextView _apiVersion;

	/*
	 * broadcast receiver to retrieve the scan API version broadcasted from the
	 * socket scan service
	 */
	private final BroadcastReceiver _versionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Request the Intent
			if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.GET_SCANAPI_VERSION_COMPLETE))
			{
				String strApiVersion = intent.getStringExtra(SocketScanAndroid.EXTRA_SCANAPI_VERSION);
				if (null != strApiVersion)
				{
                    askingVersionCount = 10;
					_apiVersion.setText(getString(R.string.aboutScanApiLabel)+strApiVersion);
					_apiVersion.refreshDrawableState();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

        IntentFilter intentFilter = new IntentFilter(
                SocketScanAndroid.GET_SCANAPI_VERSION_COMPLETE);
        registerReceiver(_versionReceiver, intentFilter);

		TextView textView = (TextView)findViewById(R.id.copyrights);
		textView.setText(getString(R.string.copyrights, BuildConfig.BUILD_YEAR));

		textView = (TextView)findViewById(R.id.programVersion);
        textView.setText(About.getString(this));

		/*
		 * request from the Socket Scan Service the scan API version
		 */
		_apiVersion = (TextView)findViewById(R.id.apiver);
		_apiVersion.setText(getString(R.string.aboutScanApiLabel) + getString(R.string.requestingVersion));

		Intent intent = new Intent(SocketScanAndroid.GET_SCANAPI_VERSION);
		sendBroadcast(intent);

		/*
		 * start the timer function to keep rebroadcasting the call to the Socket
		 * Scan Service until a response is received from the service
		 */
		_handler.sendEmptyMessageDelayed(REQUEST_SCANAPI_VERSION, 5000);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		_handler.removeMessages(REQUEST_SCANAPI_VERSION);
		unregisterReceiver(_versionReceiver);
	}

}
