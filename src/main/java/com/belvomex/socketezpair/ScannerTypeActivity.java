package com.belvomex.socketezpair;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Asks whether the scanner reads 1D barcodes only or 2D barcodes too, and shows the pairing
 * barcode of that kind. A user who doesn't know gets the scanner models screen.
 */
public class ScannerTypeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanner_type);
		setTitle( R.string.ezpair_app_name );

		findViewById(R.id.ButtonScanner1D).setOnClickListener(_onScannerType);
		findViewById(R.id.ButtonScanner2D).setOnClickListener(_onScannerType);
		findViewById(R.id.ButtonScannerUnknown).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ScannerModelsActivity.class));
			}
		});
	}

	private View.OnClickListener _onScannerType = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(getApplicationContext(), SocketEZPairActivity.class);
			intent.putExtra("BluetoothMethod", false);
			intent.putExtra("BarcodeType1D", v.getId() == R.id.ButtonScanner1D);
			startActivity(intent);
		}
	};
}
