package com.belvomex.socketscan;

import com.belvomex.scanapi.ISktScanObject;

/**
 * callback definition used for the Send method in the class CommandContext
 */
interface ICommandContextCallback
{
	/**
	 * function to be called by the object at completion of the request with the
	 * result value returned by the device.
	 * 
	 * note: if the result is different than SKTSUCCESS for some APIs the target object will be null. 
	 * 
	 * @param result
	 *            result value returned by the device to the Get request
	 * @param objectResult
	 *            object containing the result returned by the device, null
	 *            is for some set request. You need to cast this object to the object
	 *            originally passed into the Get method.
	 */
	void run(long result, ISktScanObject objectResult);
}
