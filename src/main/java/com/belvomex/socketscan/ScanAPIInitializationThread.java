package com.belvomex.socketscan;

import com.belvomex.scanapi.ISktScanApi;

/**
 *
 * Thread that calls ScanAPI Open outside of the calling thread
 * and reports the result through the callback.
 */
public class ScanAPIInitializationThread extends Thread {
    public interface ICallback {
        void Completed(long result);
    }

    private ISktScanApi _scanAPI = null;
    private ICallback _callback = null;

    public ScanAPIInitializationThread(ISktScanApi scanAPI, ICallback callback) {
        super();
        _scanAPI = scanAPI;
        _callback = callback;
    }

    public void run() {
        // Open and the callback both run on this worker thread, not on the thread that started it.
        long result = _scanAPI.Open(null);
        // The callback sends the result of ScanAPI Open
        _callback.Completed(result);
    }

}
