/*
 * Opens the scan API on its own thread and passes the result code to a callback on that thread.
 */
package com.belvomex.socketezpair;

import com.belvomex.scanapi.ISktScanApi;

public class ScanAPIInitializationThread extends Thread
{
	private ISktScanApi _scanAPI = null;

    public interface ICallback
    {
        void Completed( long result );
    }

	private ICallback _callback = null;

	public ScanAPIInitializationThread(ISktScanApi scanApi, ICallback callback)
	{
		_scanAPI = scanApi;
        _callback = callback;
	}

	@Override
	public void run()
	{
        // -18 is reported when no API object was given; otherwise Open is called with null.
        long result = -18;
        if( _scanAPI != null)
	    {
            result = _scanAPI.Open(null);
        }
        // The callback runs on this worker thread.
        if( _callback != null)
        {
            _callback.Completed( result );
        }
	}
}
