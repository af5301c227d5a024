package com.belvomex.socketscan;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

/*
        Class to display a progress dialog.
        Progress dialog is shown when "display" is called. It is closed when "close" is called or when
        the number of "removeProgress" calls is equal to the number of "addProgress" calls.
        Each "addProgress" call restarts a timeout; when it expires the callback is told the closing was not normal.
*/
class ProgressDialogAutoClear {
    interface Callback {
        void onCloseProgress(boolean normalClosing);
    }

    private static final long PROGRESS_TIMEOUT = 2000;
    private static final int CLOSE_ANYWAY = 1;

    private ProgressDialog _dialog;
    private Context _context;
    private int _count;
    private Callback _callback;
    private Handler _handler;
    /**
     * A timeout only reports an abnormal close; the dialog and callback are left in place, and
     * returning false lets the handler's own handleMessage run too.
     */
    private Handler.Callback _onReceiveMessage = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == CLOSE_ANYWAY) {
                if(_callback != null) {
                    _callback.onCloseProgress(false);
                }
            }
            return false;
        }
    };

    public ProgressDialogAutoClear(Context oContext) {
        _context = oContext;
        _count = 0;

        // Without a Looper argument the handler binds to the constructing thread's looper, so the
        // object must be created on a looper thread.
        _handler = new Handler(_onReceiveMessage);
    }

    public synchronized void addProgress() {
        _count++;
        // Removing the pending message first restarts the 2000 ms timeout instead of queueing one
        // per call.
        _handler.removeMessages(CLOSE_ANYWAY);
        _handler.sendEmptyMessageDelayed(CLOSE_ANYWAY, PROGRESS_TIMEOUT);
    }

    public synchronized void removeProgress() {
        // Extra removals are clamped so the count never goes below zero.
        _count--;
        if (_count < 0) {
            _count = 0;
        }

        if (_count == 0) {
            if (_dialog != null) {
                _dialog.cancel();
            }

            // Once the count is back to zero the timeout is cancelled and the callback fires once.
            _handler.removeMessages(CLOSE_ANYWAY);
            if(_callback != null) {
                _callback.onCloseProgress(true);
            }
            _callback = null;
        }
    }

    public synchronized void display(String sTitle, String sMessage) {
        // Dropped so a previous caller is not notified about this new dialog.
        _callback = null;
        if (_dialog != null) {
            _dialog.cancel();
        }

        _dialog = ProgressDialog.show(_context, sTitle, sMessage);
    }

    public synchronized void display(String sTitle, String sMessage, Callback callback) {
        display(sTitle, sMessage);
        // Set after display(), which clears any earlier callback.
        _callback = callback;
    }

    public synchronized void close() {
        _count = 0;
        _handler.removeMessages(CLOSE_ANYWAY);
        if (_dialog != null) {
            _dialog.cancel();
        }

        if(_callback != null) {
            _callback.onCloseProgress(true);
        }
        _callback = null;
    }
}
