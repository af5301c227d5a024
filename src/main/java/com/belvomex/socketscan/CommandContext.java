package com.belvomex.socketscan;

import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapi.SktScanErrors;

/**
 * Wraps one get or set property request queued by SocketScanAndroid: its status
 * (1 ready, 2 not completed, 3 completed), and how many times it has been sent.
 */
class CommandContext
{
    private ICommandContextCallback _callback;
    private ISktScanObject _scanObj;
    private ISktScanDevice _scanDevice;
    private boolean _getOperation;
    private int _status;
    private String _name;
    private int _retries;

    public static final int statusReady = 1;
    public static final int statusNotCompleted = 2;
    public static final int statusCompleted = 3;

    public CommandContext(String name, boolean getOperation, ISktScanObject scanObj, ISktScanDevice device, ICommandContextCallback callback)
    {
        _name = name;
        _getOperation = getOperation;
        // the command is the property's context, so the complete message leads back to it
        scanObj.getProperty().setContext(this);
        _scanObj = scanObj;
        _scanDevice = device;
        _callback = callback;
        _status = statusReady;
    }

    public String getCommandName()
    {
        return _name;
    }

    public ISktScanObject getScanObject()
    {
        return _scanObj;
    }

    public int getStatus()
    {
        return _status;
    }

    public void setStatus(int status)
    {
        _status = status;
    }

    public int getRetries()
    {
        return _retries;
    }

    public void doCallback(long result, ISktScanObject scanObj)
    {
        if (_callback != null)
        {
            _callback.run(result, scanObj);
        }
        _status = statusCompleted;
    }

    /**
     * Sends the get or set request; -18 when there is no device.
     */
    public long DoGetOrSetProperty()
    {
        long result = 0;
        if (_scanDevice == null)
        {
            result = -18;
        }
        else if (_getOperation)
        {
            result = _scanDevice.GetProperty(_scanObj);
        }
        else
        {
            result = _scanDevice.SetProperty(_scanObj);
        }
        ++_retries;
        if (SktScanErrors.SKTSUCCESS(result))
        {
            _status = statusNotCompleted;
        }
        return result;
    }
}
