package com.belvomex.socketezpair;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvomex.android.utils.BluetoothAddress;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Pairs a scanner with this phone, by Bluetooth through DeviceListActivity (extra
 * "BluetoothMethod" true) or by showing a barcode of this phone's Bluetooth address for the
 * scanner to read: Code 128 when "BarcodeType1D" is true, Data Matrix otherwise.
 */
public class SocketEZPairActivity extends Activity {

	private static final int REQUEST_DEVICE_LIST = 1;
	// Result extras set by DeviceListActivity
	private static final String EXTRA_RESULT_TYPE = "com.belvomex.socketezpairAndroid.DeviceListResultType";
	private static final String EXTRA_SCANAPI_ERROR = "com.belvomex.socketscanEZPairAndroid.ScanAPIError";
	// Blank modules kept around the barcode so that a scanner finds its edges
	private static final int QUIET_ZONE = 4;

	private TextView _message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socket_ezpair);
		setTitle( R.string.ezpair_app_name );
		_message = (TextView)findViewById(R.id.ezpair_message);

		Intent intent = getIntent();
		if( intent.getBooleanExtra("BluetoothMethod", false) )
		{
			// Started once only: after a configuration change the result comes back here.
			if( savedInstanceState == null )
			{
				startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_DEVICE_LIST);
			}
		}
		else
		{
			showBarcode(intent.getBooleanExtra("BarcodeType1D", true));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if( requestCode != REQUEST_DEVICE_LIST )
		{
			return;
		}
		int resultType = data == null ? 0 : data.getIntExtra(EXTRA_RESULT_TYPE, 0);
		switch( resultType )
		{
		case 1:
			_message.setText(R.string.ezpair_pairingSucceeded);
			break;
		case 2:
			_message.setText(R.string.ezpair_noCommunication);
			break;
		case 3:
			_message.setText(getString(R.string.ezpair_pairingFailed, data.getStringExtra(EXTRA_SCANAPI_ERROR)));
			break;
		default:
			_message.setText(R.string.ezpair_pairingCancelled);
			break;
		}
	}

	private void showBarcode(boolean barcode1D) {
		String address = new BluetoothAddress(getApplicationContext()).get();
		if( address == null )
		{
			_message.setText(R.string.ezpair_unable_retrieve_bd_address);
			return;
		}
		_message.setText(getString(R.string.ezpair_scanBarcode, address));
		try {
			BitMatrix matrix = barcode1D
					? new MultiFormatWriter().encode(address, BarcodeFormat.CODE_128, 0, 0)
					: new MultiFormatWriter().encode(address, BarcodeFormat.DATA_MATRIX, 0, 0);
			((ImageView)findViewById(R.id.ezpair_barcode)).setImageBitmap(toBitmap(matrix, barcode1D ? 3 : 10));
		} catch (WriterException e) {
			_message.setText(e.getMessage());
		}
	}

	/**
	 * Draws each module as a square of scale pixels, black on white, inside a blank quiet zone.
	 */
	private static Bitmap toBitmap(BitMatrix matrix, int scale) {
		int width = (matrix.getWidth() + 2 * QUIET_ZONE) * scale;
		int height = (matrix.getHeight() + 2 * QUIET_ZONE) * scale;
		if( matrix.getHeight() == 1 )
		{
			// a 1D matrix is one row: draw it as bars of a readable height
			height = width / 4;
		}
		int[] pixels = new int[width * height];
		for( int y = 0; y < height; y++ )
		{
			int row = matrix.getHeight() == 1 ? 0 : y / scale - QUIET_ZONE;
			for( int x = 0; x < width; x++ )
			{
				int column = x / scale - QUIET_ZONE;
				boolean black = row >= 0 && row < matrix.getHeight() && column >= 0 && column < matrix.getWidth()
						&& matrix.get(column, row);
				pixels[y * width + x] = black ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
