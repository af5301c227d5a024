/*
 * Receives the result code and scan object when a CommandContext completes.
 */
package com.belvomex.socketezpair;

import com.belvomex.scanapi.ISktScanObject;

interface ICommandContextCallback
{
    void run( long result, ISktScanObject truncatedScanObject );
}
