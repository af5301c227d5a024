/*
 * Shows the static scanner models layout under the app title, with an analytics session opened in
 * onStart and closed in onStop.
 */
package com.belvomex.socketezpair;

import android.app.Activity;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

public class ScannerModelsActivity extends Activity
{
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner_models);
		setTitle( R.string.ezpair_app_name );
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        // Started each time the screen becomes visible.
        FlurryAgent.onStartSession(this, "YOUR_EZPAIR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }
}
