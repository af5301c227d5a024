package com.belvomex.scannersettings;

import com.belvomex.scanapi.ISktScanObject;

/* Called with the result of a ScanAPI command and the related scan object. */
interface ICommandContextCallback
{
	/**
	 * The result is a ScanAPI result code, of the kind tested with SktScanErrors.SKTSUCCESS.
	 */
	public void run(long result, ISktScanObject context);
}
