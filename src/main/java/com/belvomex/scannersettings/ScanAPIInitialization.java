package com.belvomex.scannersettings;

import com.belvomex.scanapi.ISktScanApi;

/* This class will handle the initialization of the ScanAPI.
 * The initialization runs on a separate thread so the caller is not blocked
 * while it completes; the result is reported through the callback.
 */

public class ScanAPIInitialization extends Thread
{
	public interface ICallback
	{
		public void completed(long result);
	};
	private ICallback _callback = null;
	private ISktScanApi _scanAPI = null;

	/**
	 * Call start() to open the API on a new thread. Calling run() directly blocks the caller.
	 */
	public ScanAPIInitialization(ISktScanApi scanApi, ICallback callback)
	{
		_scanAPI = scanApi;
		_callback = callback;
	}

	/**
	 * The callback runs on this worker thread, not the UI thread, so UI updates must be posted to
	 * the main thread.
	 */
	public void run()
	{
		long result = _scanAPI.Open(null);
		_callback.completed(result);
	}
}
