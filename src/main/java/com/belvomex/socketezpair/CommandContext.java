/*
 * Wraps one get or set property request to a scan device so it can be sent, retried and completed
 * later. The constructor sets itself as the context of the scan object's property, so a completion
 * handler can find it again. DoGetOrSetProperty sends the request, stamps the time and counts the
 * attempt, and doCallback delivers the answer. Status goes from statusReady to statusNotCompleted
 * when a send succeeds, and to statusCompleted after the callback.
 */
package com.belvomex.socketezpair;

import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapi.SktScanErrors;

class CommandContext
{
    private ICommandContextCallback _callback = null;
    private ISktScanObject _scanObj;
    private ISktScanDevice _scanDevice;
    private boolean _getOperation = false;
    private int _status;
    private String _name;
    public static final int statusReady = 1;
    public static final int statusNotCompleted = 2;
    public static final int statusCompleted = 3;

    private int _retries;
    private long _time;
    /**
     * A millisecond value, the same unit as the System.currentTimeMillis stamp each send stores in
     * _time.
     */
    public static final long timeout = 1000;

    public CommandContext(boolean getOperation, ISktScanObject scanObj, ISktScanDevice device, String name, ICommandContextCallback callback)
    {
        _getOperation = getOperation;
        // The scan object must have a property; it gets this context before any field is stored.
        scanObj.getProperty().setContext(this);
        _scanObj = scanObj;
        _callback = callback;
        _status = statusReady;
        _scanDevice = device;
        _retries = 0;
        _name = name;
    }

    public boolean isGetOperation()
    {
        return _getOperation;
    }

    public ISktScanObject getScanObject()
    {
        return _scanObj;
    }

    public int getStatus()
    {
        return _status;
    }

    public int getRetries()
    {
        return _retries;
    }

    public void setStatus( int status )
    {
        _status = status;
    }

    public ISktScanDevice getScanDevice()
    {
        return _scanDevice;
    }

    public long getTime()
    {
        return _time;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * The status becomes completed after the callback returns, and also when there is no callback.
     */
    public void doCallback(long result, ISktScanObject truncatedScanObject)
    {
        if( _callback != null )
        {
            _callback.run( result, truncatedScanObject );
        }
        _status = statusCompleted;
    }

    public long DoGetOrSetProperty() {
        long result = 0;
        // With no device the result is -18 instead of 0, and the device call below runs only when
        // SKTSUCCESS accepts the result.
        if (getScanDevice() == null) {
            result = -18;
        }
        if (SktScanErrors.SKTSUCCESS(result)) {
            if (isGetOperation()) {
                System.out.println("About to do a Get for " + _name + "\n");
                result = getScanDevice().GetProperty(getScanObject());
            } else {
                System.out.println("About to do a Set for " + _name + "\n");
                result = getScanDevice().SetProperty(getScanObject());
            }
        }
        // Time and retry count change on every call, even when nothing was sent.
        _time = System.currentTimeMillis();
        ++_retries;

        // A failed send leaves the status as it was, e.g. still statusReady on the first try.
        if (SktScanErrors.SKTSUCCESS(result)) {
            _status = statusNotCompleted;
        }

        return result;
    }
}
