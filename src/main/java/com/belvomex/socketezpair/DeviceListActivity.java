package com.belvomex.socketezpair;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.belvomex.android.utils.BluetoothAddress;
import com.belvomex.scanapi.ISktScanApi;
import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapi.SktClassFactory;
import com.belvomex.scanapi.SktScan;
import com.belvomex.scanapi.SktScanApiOwnership;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.scanapi.SktScanErrors;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Lists the paired and discovered Bluetooth devices and configures ScanAPI
 * to connect to the scanner the user selects.
 */
public class DeviceListActivity extends Activity {
	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter _btAdapter;	
	String _localbtaddress; //defaulting to unknown at the beginning
	
	final int MAX_RETRIES = 5;
	String _defaultConfiguration = "server:ScanAPI-1";
	char[] _cod = new char[3];
 	
	private boolean _broadcastReceiverRegistration;		//set to true once the Broadcast Receiver is registered, so we only unregister it when needed
	/**
	 * Number of init retries after the first attempt.
	 */
	private long _ScanApiInitRetry = 3;			

    private int _dlgToDismiss = 0;			//dialog created through onCreateDialog

    //Variables used by the Android Dialog
    private final int PLEASE_WAIT_DLG = 1;
    private final int CONNECTING_TO_SCANNER_DLG = 2;
    
    //Message definitions for the message handler
    private final int MSG_UPDATE_LIST = 1;
    private final int MSG_CLOSE = 2;
    private final int MSG_ERROR_NOT_CONNECTED = 3;
    private final int MSG_ERROR_SCANAPI = 4;
    private final int MSG_CONNECTING_TIMEOUT = 5;
    private final int MSG_SCANAPI_CONSUMER = 6;
    private ScanApiManagement _scanApiManagement;

	/**
	 * ScanAPI Ownership notification handler. Here is how we handle the ScanAPI ownership	
	 */
	private 	SktScanApiOwnership.Notification _onScanApiOwnershipNotification = new SktScanApiOwnership.Notification() {

		@Override
		public void onScanApiOwnershipChange(Context context, boolean release) {
			if(release)
			{
				Debug.Msg(Debug.kTrace, "EZPair receives a ScanAPI Ownership release request. Set the Abort property");
				// Releasing ownership goes through the configuration restore and the abort.
				// ScanAPI is closed only afterwards.
				abortScanApi();
			}
			else
			{
				Debug.Msg(Debug.kTrace, "EZPair receives a green light to get ScanAPI Ownership");
				// Ownership is claimed before init starts.
				_scanApiManagement.getScanApiOwnership().claimOwnership();			
				
				// Initialize ScanAPI
				ScanAPIInitializationThread scanAPIInit = new ScanAPIInitializationThread(_scanApiManagement.getScanApi(), _scanAPIInitDone);
				scanAPIInit.start();
				
			}
				
		}

		@Override
		public void onScanApiOwnershipFailed(Context context, String applicationGettingOwnership) {
			Debug.Msg(Debug.kTrace, "EZPair didn't get the ScanAPI ownership, but " + applicationGettingOwnership + " did!");
			Message msg = new Message();
			msg.what = MSG_ERROR_SCANAPI;
			msg.obj = getText(R.string.ezpair_another_application_is_using_the_scanner_);	
			_handler.sendMessage(msg);			
		}
	};
	
	/**
	 * Single slot filled by WaitForScanObject.
	 */
	private ISktScanObject[] _scanObjReceived = null; //this array is used for the ScanAPI consumer thread.
	/**
	 * Dispatch a message received from ScanAPI to the appropriate handler
	 * @param scanObj the object we need to check
	 * @return true if ScanAPI must be closed
	 */
 	protected boolean handleScanObject( ISktScanObject scanObj)
	{	
	    boolean closeScanApi=false;
 		switch ( scanObj.getMessage().getID() )
	  	{//Event messages handler
	  	case 1: // device arrival
	  		handleDeviceArrival(scanObj);
	  		break;
	  		
	  	case 2: // device removal
	  		handleDeviceRemoval(scanObj);
	  		break;
	  		
	  	case 6: // event
	  		handleEvent(scanObj);
	  		break;
		  		
	  	case 3: // terminate
	  		Debug.Msg(Debug.kTrace, "DeviceListActivity receive a ScanAPI Terminate event then close scanAPI");	
	  		closeScanApi=true; 	  		
	  		break;
	  		
	  	case 4: // get property complete
	  	case 5: // set property complete

	  		doGetOrSetComplete(scanObj);
	  		
	  		break;

	  	default:
	  		break;
	  	}
		return closeScanApi;
	  	
	}
 	
 	/**
 	 * Handle Event, Result -27 (kSktScanResultNoCommunication)
 	 * If we get this error, finish the activity with a not connected result,
 	 * otherwise just ignore it.
 	 * 
 	 * @param scanObj
 	 */
 	private void handleEvent(ISktScanObject scanObj)
 	{
 		if(scanObj.getMessage().getResult() == -27)
 		{
 			Message msg = new Message();
 			msg.what = MSG_ERROR_NOT_CONNECTED;
 			_handler.sendMessage(msg);
 		}
 	}
 	
 	/**
 	 * Take care of the event kSktScanEventDeviceArrival
 	 * @param scanObj
 	 */
 	private void handleDeviceArrival(ISktScanObject scanObj)
 	{
  		String deviceGuid =  scanObj.getMessage().getDeviceGuid();
		long deviceType = scanObj.getMessage().getDeviceType();
		
		if(deviceType != SktScanDeviceType.kSktScanDeviceTypeSoftScan)
		{
			//Create a new device
			ISktScanDevice device = SktClassFactory.createDeviceInstance(_scanApiManagement.getScanApi());
			
			//Open the current device we just found
			long result = device.Open(deviceGuid);
			if ( SktScanErrors.SKTSUCCESS(result) )
			{
				// Profile configuration is queued before the disconnect, and the queue sends them
				// in that order.
				postSetProfileConfigDevice(device);
				postSetDisconnectDevice(device);
				// Sends the first queued command now instead of waiting for the next idle poll.
				sendNextCommand();
			}
			else
			{
				sendScanApiErrorMessage(getText(R.string.ezpair_unableOpenScanner)+ String.valueOf(result));
			}
		}
		else
		{
			Debug.Msg(Debug.kTrace, "DeviceListActivity receives a device arrival for SoftScan, so ignore it");
		}
 	}
 	
 	/**
 	 * Take care of event kSktScanEventDeviceRemoval 	
 	 * @param scanObj
 	 */
 	private void handleDeviceRemoval(ISktScanObject scanObj)
 	{
 		// Only a removal with result 0 closes the device and ends the activity with success. Other
 		// results are ignored.
 		if ( scanObj.getMessage().getResult() == 0L )
		{
 			final ISktScanDevice device = scanObj.getMessage().getDeviceInterface();
 			
			Debug.Msg(Debug.kTrace, "DeviceListActivity About to close the device");
 			// so close it now
  			device.Close();
 			Debug.Msg(Debug.kTrace, "DeviceListActivity Device closed");

			Message msg = new Message();
			msg.what = MSG_CLOSE;
			_handler.sendMessage(msg);
		}		
 	}
 	
    /**
     * This method is called whenever the Complete event for a Get or
     * Set Property Command is received. The command is either removed
     * from the list or marked to be sent again.
     * 
     * @param scanObj is the scan object received
     */
    void doGetOrSetComplete( ISktScanObject scanObj )
    {
    	boolean removeCommandFromList = true;

        if (scanObj != null ) 
        {
            long result = scanObj.getMessage().getResult();
            CommandContext callingContext = (CommandContext) scanObj.getProperty().getContext();

            Debug.Msg(Debug.kTrace,"Complete event received for Context:" + callingContext);
            // A complete event without a context removes nothing, but the next command is still
            // sent.
            if (callingContext != null) 
            {
                Debug.Msg(Debug.kTrace,"Complete event received for " + callingContext.getName());

                boolean succeed = SktScanErrors.SKTSUCCESS( result );

                if (!succeed) 
                {
                    // Below MAX_RETRIES the command stays at the head of the queue with status 1,
                    // so sendNextCommand sends it again. At or above the limit, the error is
                    // reported to the user and the command is removed.
                    if (callingContext.getRetries() < MAX_RETRIES) 
                    {
                    	removeCommandFromList = false;
                    }
                    else 
                    {
                        sendScanApiErrorMessage(getString( R.string.ezpair_propertyFailedPart1)
                                + Integer.toHexString(scanObj.getProperty().getID()) + " "
                                + getString( R.string.ezpair_propertyFailedPart2) + result +  " " + getString( R.string.ezpair_please_try_again));                        
                    }
                }
                
                // The callback runs on every complete event, including a failure that will be
                // retried. Callbacks must therefore handle being called more than once with a
                // failing result.
                callingContext.doCallback(result, scanObj);

                if(removeCommandFromList) 
                {
	                synchronized(_scanApiManagement)
	                {
	                    _scanApiManagement.getCommandContexts().removeElement(callingContext);
	                }

                }
                else
                {
                    // mark the command to be sent again
                    callingContext.setStatus(CommandContext.statusReady);
                }
            }

            sendNextCommand();
        }

    }
    
    /**
     * SendNextCommand sends the first command of the command list if it
     * is waiting to be sent. It also removes a sent command that did not
     * receive its complete event in time.
     */
    private void sendNextCommand()
    {
    	// _scanApiManagement is the single lock for the command queue. It keeps check-then-act
    	// steps like isEmpty followed by firstElement atomic, which Vector's per-call locking does
    	// not.
    	synchronized(_scanApiManagement)
    	{
	       if (!_scanApiManagement.getCommandContexts().isEmpty()) {
	    	    Debug.Msg(Debug.kTrace,"DeviceListActivity There are some commands to send\n");
	    	    
	            // Only the head of the queue is ever sent or checked. Later commands wait until it
	            // is removed.
	            CommandContext pCmdCxt = _scanApiManagement.getCommandContexts().firstElement();
	            Debug.Msg(Debug.kTrace, "DeviceListActivity And this one has status=" + pCmdCxt.getStatus() + "\n");
	            // Status 1 means the command is waiting to be sent. If sending fails, its callback
	            // gets the failing result and it is dropped so the queue can move on.
	            if (pCmdCxt.getStatus() == CommandContext.statusReady) {
	                // if we have a Get or and Set we need to send it now
	                long result = pCmdCxt.DoGetOrSetProperty();
	                if (!SktScanErrors.SKTSUCCESS( result ) )
	                {
	                    sendScanApiErrorMessage(getString( R.string.ezpair_propertyFailedPart1)
	                            + Integer.toHexString(pCmdCxt.getScanObject().getProperty().getID()) + " "
	                            + getString( R.string.ezpair_propertyFailedPart2) + result +  " " + getString( R.string.ezpair_please_try_again));                        
	                    pCmdCxt.doCallback(result, pCmdCxt.getScanObject());

	                    _scanApiManagement.getCommandContexts().removeElement(pCmdCxt);
	                }
	            }
	            else if (pCmdCxt.getStatus() == CommandContext.statusNotCompleted) {
	                //check to see if the command didn't received a complete event
	                long current = System.currentTimeMillis();
	                // A head command with status 2 that is more than 1000 ms older than its
	                // getTime() is dropped without a callback. This stops a lost complete event
	                // from blocking the queue for good.
	                if(current >= (pCmdCxt.getTime() + CommandContext.timeout)) {
	                    Debug.Msg(Debug.kTrace,"DeviceListActivity A command did get any complete event");
	                    _scanApiManagement.getCommandContexts().removeElement(pCmdCxt);
	                }
	            }
	        }
    	}
    }
    

    boolean addCommand(CommandContext commandContext) 
    {
        boolean bEnqueue= true;
        synchronized(_scanApiManagement) 
        {
            // Once an abort is in progress, new commands are refused and false is returned.
            // Callers only skip their trace message.
            if (!_scanApiManagement.isAbortInProgress()) 
            {
                _scanApiManagement.getCommandContexts().addElement(commandContext);
            }
            else 
            {
                bEnqueue = false;
            }
        }
        
        return bEnqueue;
    }
    
    /**
     * This method does all the works to get the SerialPorts configuration.
     */
    void postGetScanAPIConfiguration()
    {
        // Create a context that describe the command to send
        ISktScanObject pSktScanObj = SktClassFactory.createScanObject();

        pSktScanObj.getProperty().setID( -2141913085 );
        pSktScanObj.getProperty().setType( 5 );
        pSktScanObj.getProperty().getString().setValue( "SerialPorts");
        
        CommandContext ctx = new CommandContext(true, pSktScanObj, _scanApiManagement.getScanApi(), "ScanAPI Configuration", _onGetScanApiConfiguration);
        
        
        if (addCommand(ctx)) {
            Debug.Msg( Debug.kTrace, "DeviceListActivity Post a ScanAPI Get Configuration");
        }
    }
    
    /**
     * This method does all the works to set the SetScanAPI Abort property and
     * marks the abort as in progress so no other command gets queued.
     * 
     */
    void postSetScanAPIAbort() {
        // Create a context that describe the command to send
        ISktScanObject pSktScanObj = SktClassFactory.createScanObject();

        pSktScanObj.getProperty().setID( -2146435072 );
        pSktScanObj.getProperty().setType( 0 );

        CommandContext ctx = new CommandContext(false, pSktScanObj, _scanApiManagement.getScanApi(), "ScanAPI Abort", _onSetScanApiAbort);
                
        // Holding the lock across both steps makes the abort the last command ever queued.
        // addCommand re-enters this same monitor. The flag is set after the add because addCommand
        // refuses everything once an abort is in progress, including the abort itself.
        synchronized(_scanApiManagement) {
            if (addCommand(ctx)) {
                Debug.Msg( Debug.kTrace, "DeviceListActivity Post a ScanAPI Set Abort");
            }
            _scanApiManagement.setAbortInProgress();
        }
    }
    
    /**
     * This method does all the works to set the scanner's SetScanAPI
     * configuration.
     * 
     * @param serialPorts the SerialPorts value: client:NAME for the device we want ScanAPI to open up
     */
    void postSetScanAPIConfiguration(String serialPorts) {
        // Create a context that describe the command to send
        ISktScanObject pSktScanObj = SktClassFactory.createScanObject();

        pSktScanObj.getProperty().setID( -2141913085 );
        pSktScanObj.getProperty().setType( 5 );
        // The set uses "SerialPorts=" plus the value, for example "SerialPorts=client:Scanner" or
        // "SerialPorts=server:ScanAPI-1". The get in postGetScanAPIConfiguration uses the bare
        // "SerialPorts".
        pSktScanObj.getProperty().getString().setValue( "SerialPorts=" + serialPorts);

        CommandContext ctx = new CommandContext(false, pSktScanObj, _scanApiManagement.getScanApi(), "ScanAPI Configuration", null);
                
        if (addCommand(ctx)) {
            Debug.Msg( Debug.kTrace, "DeviceListActivity Post a ScanAPI Set Configuration SerialPorts="
                    + serialPorts);
        }
    }
    
    /**
     * This method sets the default Profile Configuration of the scanner with
     * the local Bluetooth address and the class of device.
     * @param device is the device we are dealing with
     */
    void postSetProfileConfigDevice(ISktScanDevice device) {

        // Create a context that describe the command to send
        ISktScanObject pSktScanObj = SktClassFactory.createScanObject();

        pSktScanObj.getProperty().setID( 262416 );
        // The set type is derived from the same ID, so both uses of the ID must stay equal.
        pSktScanObj.getProperty().setType( SktScan.helper.SKTRETRIEVESETTYPE(
                262416 ) );
        // Slots 0-3 hold fixed values, slots 4-9 the six bytes of the local address, and slots
        // 10-12 the class of device. Slot 13 keeps its default 0.
        char valuesProfile[] = new char[14];

        valuesProfile[0] = 0;
        valuesProfile[1] = 1;
        valuesProfile[2] = 0;
        valuesProfile[3] = 2;
        // local Bluetooth address
        convertStringtoCharArray(valuesProfile, 4, _localbtaddress);
        // Bluetooth Class of Device
        for (int i=0;i<_cod.length;i++)	{
        	// Copies the three class-of-device values set in onCreate into slots 10, 11 and 12.
        	valuesProfile[i+10] = _cod[i];
        }        

        pSktScanObj.getProperty().getArray().setValue(valuesProfile, valuesProfile.length);

        CommandContext ctx = new CommandContext(false, pSktScanObj, device, "Profile Config Device", null);
                
        if (addCommand(ctx)) {
            Debug.Msg( Debug.kTrace, "DeviceListActivity Post a Device Set Profile Config: " + _localbtaddress);
        }

    }
    
    /**
     * This method sets the Disconnect property of the scanner.
     * 
     * @param device is the device we are dealing with
     */
    private void postSetDisconnectDevice(ISktScanDevice device) {

        // Create a context that describe the command to send
        ISktScanObject pSktScanObj = SktClassFactory.createScanObject();

        pSktScanObj.getProperty().setID( 1179921 );
        pSktScanObj.getProperty().setType( SktScan.helper.SKTRETRIEVESETTYPE(
                1179921 ) );

        pSktScanObj.getProperty().setByte( '\0' );

        CommandContext ctx = new CommandContext(false, pSktScanObj, device, "Disconnect Device", null);
                
        if (addCommand(ctx)) {
            Debug.Msg( Debug.kTrace, "DeviceListActivity Post a Set Disconnect Device");
        }

    }
    
    /**
     * This method takes the Bluetooth Address string passed in and convert it 
     * and store it in a char array. Note that we don't check for errors here.
     * 
     * @param destinationCArray is an array of char where the converted
     *            sourceCharString converted will be stored
     * @param destinationCArrayIndex is the index where we want to start to
     *            store the converted sourceCharString
     * @param sourceCharString is the local Bluetooth address
     */
    private void convertStringtoCharArray(char[] destinationCArray, int destinationCArrayIndex,
            String sourceCharString)
    {
        int i=0;
        // Each pair of characters becomes one slot, so a 12-digit hex string fills six slots.
        // Starting at index 4, that ends just before the class-of-device slots at 10. An odd
        // trailing character is ignored.
        for(i=0;i < (sourceCharString.length()/2);i++)
        {
            //make every 2 char of the sourceCharString into a byte and store it in the cArray
            destinationCArray[i+destinationCArrayIndex] = convertToByte(sourceCharString.substring(i*2, (i*2)+2));
        }
    }
    
    /**
     * This method just convert a two bytes string character [0-9A-Fa-f] to a byte value
     * 
     * @param sourceString string containing the characters point the convert
     * @return equivalent byte value from the string [0-9A-Fa-f]
     */
    private char convertToByte(String sourceString) {
        char localByte = 0;
        for(int i=0;i < 2; i++) {
            // Shifts the earlier digit into the high nibble. For example, "1F" gives 1, then 1 <<
            // 4 = 16, plus 15 = 31.
            localByte = (char) (localByte << 4);
            // A character outside [0-9A-Fa-f] adds nothing, so that nibble is 0 and no error is
            // raised.
            if( (sourceString.charAt(i) >= '0') && (sourceString.charAt(i) <= '9') ) {
                localByte += (sourceString.charAt(i)- '0');
            } else if( (sourceString.charAt(i) >= 'A') && (sourceString.charAt(i) <= 'F') ) {
                localByte += sourceString.charAt(i) - 'A' + 10;
            } else if( (sourceString.charAt(i) >= 'a') && (sourceString.charAt(i) <= 'f') ) {
                localByte += sourceString.charAt(i) - 'a' + 10;
            }
        }
        
        return localByte;
    }

    
    /**
     * This method posts a ScanAPI error message to the handler
     * 
     * @param errorMessage is the error message encountered
     */
    private void sendScanApiErrorMessage(String errorMessage) {
        Message msg = new Message();
        msg.what = MSG_ERROR_SCANAPI;
        msg.obj = errorMessage;  
        _handler.sendMessage(msg);
    }
    
    /**
     * Display the desired Dialog. We keep track of this dialog to avoid the Dialog
     * leak error.
     * @param dialogToDisplay
     */
    protected Dialog doShowDialog(int dialogToDisplay) {
        Dialog localDlg = null;
        switch(dialogToDisplay) {
            case PLEASE_WAIT_DLG:
            	localDlg = ProgressDialog.show(this, "", getString(R.string.ezpair_pleaseWaitWhileInitializingScanAPI), true);
                // The dialog is kept in ScanApiManagement so that doDismissDialog can cancel it,
                // including from onDestroy.
                _scanApiManagement.setScanInitDlg((ProgressDialog) localDlg);
                _scanApiManagement.setCurrentDlgId(dialogToDisplay);
                break;
                
            case CONNECTING_TO_SCANNER_DLG:
            	localDlg = ProgressDialog.show(this, "", getString(R.string.ezpair_connectingToYourScanner), true);
            	localDlg.setCancelable(true);
                _scanApiManagement.setConnectingDlg((ProgressDialog) localDlg);
                _scanApiManagement.setCurrentDlgId(dialogToDisplay);
            	// The 15 * 1000 ms timeout message is not removed when the connection succeeds.
            	// MSG_CONNECTING_TIMEOUT checks the dialog state before acting.
            	_handler.sendEmptyMessageDelayed(MSG_CONNECTING_TIMEOUT, 15 * 1000);
                break;
                
            default:
                break;
        }

    	return localDlg;
    }
    
    /**
     * Dismiss the dialog Boxes we may have displayed
     */
    private void doDismissDialog() {
        try {
            // 0 means no dialog is shown. The id is reset to 0 even if cancelling throws.
            if(_scanApiManagement.getCurrentDlgId() > 0) {

                switch(_scanApiManagement.getCurrentDlgId()) {
                    case PLEASE_WAIT_DLG:
                        if(_scanApiManagement.getScanInitDlg() != null) {
                            _scanApiManagement.getScanInitDlg().cancel();      
                        }
                        _scanApiManagement.setScanInitDlg(null);
                        break;
                        
                    case CONNECTING_TO_SCANNER_DLG:
                        if(_scanApiManagement.getConnectingDlg() != null) {
                            _scanApiManagement.getConnectingDlg().cancel();      
                        }
                        _scanApiManagement.setConnectingDlg(null);
                        break;
                    default:
                        break;
                        
                }
            }            
        }
        catch(Exception e) {
            Debug.Msg(Debug.kError, "Exception in DismissDialog:" + e.getMessage());
        }
        
        _scanApiManagement.setCurrentDlgId(0);
    }

    /**
     * Close ScanAPI, release its ownership and finish this activity
     */
    private void closeScanApi() {
        _scanApiManagement.getScanApi().Close();
        // ScanAPI is closed before the reference is dropped. Ownership is released before
        // unregistering.
        _scanApiManagement.setScanApi(null);
        // Commands still queued, such as a failed abort kept for resend, can't reach it any more.
        _scanApiManagement.getCommandContexts().removeAllElements();
        _scanApiManagement.getScanApiOwnership().releaseOwnership();
        _scanApiManagement.getScanApiOwnership().unregister();
        Debug.Msg(Debug.kTrace, "DeviceListActivity now ScanAPI is null");
        finish();
    }


	/**
	 * ScanAPI Initialization Notification handler. If the initialization is successful, then 
	 * we post a get ScanAPI configuration and start consuming ScanAPI messages,
	 * otherwise we retry a few times before reporting an error
	 */
	private ScanAPIInitializationThread.ICallback _scanAPIInitDone = new ScanAPIInitializationThread.ICallback() {
		@Override
		public void Completed(long result) {
			
            // Set before the result is checked, so a failed init also counts as initialized. After
            // a configuration change, onCreate then shows no wait dialog and restarts the
            // consumer. The consumer stops at its null ScanAPI check if ScanAPI was dropped.
            _scanApiManagement.setScanApiInitialized(true); 
			if (SktScanErrors.SKTSUCCESS(result))
			{
				
				Debug.Msg(Debug.kTrace, "Done with ScanAPI init now post a get ScanAPI configuration");					
        		
				// Queued first so the original configuration is captured before any device
				// selection changes it.
				postGetScanAPIConfiguration();
	            
	            Debug.Msg(Debug.kTrace, "Start ScanAPI Consumer timer task");					
                // The consumer is started even when an abort is already pending, so the queued
                // restore and abort commands still get sent.
                _handler.sendEmptyMessage(MSG_SCANAPI_CONSUMER);					
	            
                // An ownership release arrived during init. The list is not shown; only the wait
                // dialog is closed.
                if(_scanApiManagement.isAbortInProgress()) {
                    doDismissDialog();
                }
                else {
   					Debug.Msg(Debug.kTrace, "About to display the list of scanners");		

   					_handler.sendEmptyMessage(MSG_UPDATE_LIST);                            
                    
   					Debug.Msg(Debug.kTrace, "Done displaying the list of scanners");		                                             
                }
			}
			else
			{

				Debug.Msg(Debug.kTrace, "Failed to initialize ScanAPI:"+result);					

				//Make sure we are still supposed to keep trying to get ScanAPI
				if (!_isBeingDestroyed)
				{
					// _ScanApiInitRetry starts at 3, so init runs at most four times. A pending
					// abort stops the retries at once and reports the other application.
					if((_ScanApiInitRetry == 0) || _scanApiManagement.isAbortInProgress()) {
    					Message msg = new Message();
    					msg.what = MSG_ERROR_SCANAPI; 
    					if(_scanApiManagement.isAbortInProgress()) {
    					    msg.obj = getText(R.string.ezpair_another_application_is_using_the_scanner_);
    					}
    					else {
    					    msg.obj = getText(R.string.ezpair_unableStartScanAPI)+ String.valueOf(result);
    					}
    					_handler.sendMessage(msg);
    				
    					Debug.Msg(Debug.kTrace, "After Show Status");
            
    					_scanApiManagement.setScanApi(null);
    					_scanApiManagement.getScanApiOwnership().releaseOwnership();
    					_scanApiManagement.getScanApiOwnership().unregister();
				    }
    				else { 
    				    _ScanApiInitRetry--;

    				    // Each retry reuses the same ScanAPI instance and this same callback.
    				    ScanAPIInitializationThread scanAPIInit = new ScanAPIInitializationThread(_scanApiManagement.getScanApi(), _scanAPIInitDone);
    				    scanAPIInit.start();					    
    				}
				}
				else
				{

					//The activity is being destroyed, so drop ScanAPI
					_scanApiManagement.setScanApi(null);
					_scanApiManagement.getScanApiOwnership().releaseOwnership();
					_scanApiManagement.getScanApiOwnership().unregister();

				}
			}
		}
	};
	
	/**
	 * Private Handler
	 */
	Handler _handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_UPDATE_LIST: //this case updates the list after initializing ScanAPI
				Debug.Msg(Debug.kTrace, "DeviceListActivity message handler about to display the scanner list");
				displayScannerList(_btAdapter); 
				break;

			case MSG_ERROR_SCANAPI: //this case closes the dialog and then end this activity leaving the user with a message about the ScanAPI error
				doDismissDialog();
				String errorMessage = (String)msg.obj;
				Intent errorIntent = new Intent();           
				// Result type 3 carries the error text in the second extra. Every outcome uses
				// RESULT_OK, so the caller tells them apart by the DeviceListResultType value.
				errorIntent.putExtra("com.belvomex.socketezpairAndroid.DeviceListResultType", 3);
				errorIntent.putExtra("com.belvomex.socketscanEZPairAndroid.ScanAPIError", errorMessage);

				setResult(Activity.RESULT_OK, errorIntent);
				finish();
				
				break;
			case MSG_SCANAPI_CONSUMER: //this case is to check if we need to do more ScanAPI job
				if(_scanApiManagement.getScanApi()!= null) {
					// Waits only 1 ms, so this handler never blocks its thread for long. The
					// received object lands in _scanObjReceived[0].
					long result = _scanApiManagement.getScanApi().WaitForScanObject(_scanObjReceived, 1L);
					// Checked again because ScanAPI can be set to null while waiting.
					if(_scanApiManagement.getScanApi()!= null) {
						if(SktScanErrors.SKTSUCCESS(result)) {
							if(result == 1L) {
								// nothing received, send pending commands and check again later
								sendNextCommand();		
	                            // When idle, pending commands are pushed and the next poll is 200
	                            // ms later. A failing result reschedules nothing, which ends
	                            // polling.
	                            _handler.sendEmptyMessageDelayed(MSG_SCANAPI_CONSUMER, 200);					
							}
							else {
								boolean closeSktScanAPI = handleScanObject(_scanObjReceived[0]);

								if(_scanApiManagement.getScanApi()!= null) {
									// Released only while ScanAPI exists, and before any close
									// below.
									_scanApiManagement.getScanApi().ReleaseScanObject(_scanObjReceived[0]);
								}
								else
								{
									Debug.Msg(Debug.kTrace, "ConsumerTask: ScanAPI is null after HandleScanObject!!!!");					
								}

								// A Terminate message closes ScanAPI and finishes the activity. No
								// further poll is scheduled.
								if(closeSktScanAPI) {
									closeScanApi();
								}    	
								else {
									//Reschedule another consumer message for the next round
									_handler.sendEmptyMessage(MSG_SCANAPI_CONSUMER);					
								}
							}
						}
					}
					else
					{
						Debug.Msg(Debug.kTrace, "ConsumerTask: ScanAPI is null after WaitForScanObject!!!!");					
					}
				}
				else
				{
					Debug.Msg(Debug.kTrace, "ConsumerTask: ScanAPI is null at the beginning of the TimerTask!!!!");					
				}
				break;

			case MSG_CLOSE:
				// Finish the activity with a success result
				Debug.Msg(Debug.kTrace, "DeviceListActivity message handler about to close the dialog");
				doDismissDialog();
			    Intent okActivity = new Intent();
			    // Result type 1: the scanner connected and then disconnected as configured.
			    okActivity.putExtra("com.belvomex.socketezpairAndroid.DeviceListResultType", 1);
				setResult(Activity.RESULT_OK, okActivity);
				finish();
				
				break;
				
			case MSG_ERROR_NOT_CONNECTED:
				Debug.Msg(Debug.kTrace, "DeviceListActivity message handler Error about to finish this activity");
			    Intent errActivity = new Intent();
			    // Result type 2: no communication with the scanner.
			    errActivity.putExtra("com.belvomex.socketezpairAndroid.DeviceListResultType", 2);
				setResult(Activity.RESULT_OK, errActivity);
				finish();
				
				break;
				
			case MSG_CONNECTING_TIMEOUT:
				if(_scanApiManagement.getCurrentDlgId() == CONNECTING_TO_SCANNER_DLG) {
					doDismissDialog();
					
					Intent intent = new Intent();
					intent.putExtra("com.belvomex.socketezpairAndroid.DeviceListResultType", 3);
					intent.putExtra("com.belvomex.socketscanEZPairAndroid.ScanAPIError", getString( R.string.timeout_trying_to_connect_to_the_scanner ));
					
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;

			}				
			super.handleMessage(msg);
		}
	};


	/**
	 * The BroadcastReceiver that listens for discovered devices and
	 * changes the title when discovery is finished
	 */
	BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (action.equalsIgnoreCase(BluetoothDevice.ACTION_FOUND)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				BluetoothClass deviceCOD = device.getBluetoothClass();
				/*
				 * Only keep miscellaneous, peripheral and uncategorized devices
				 */
				if ((deviceCOD.getMajorDeviceClass() == BluetoothClass.Device.Major.MISC) ||
						(deviceCOD.getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL) ||
						(deviceCOD.getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED))
				{
					// The name + "\n" + address format is split back apart in
					// _newDevicesClickListener.
					_scanApiManagement.getNewDevicesAdapter().add(device.getName() + "\n" + device.getAddress());
				}
				
				
				// When discovery is finished, change the Activity title
			} else if (action.equalsIgnoreCase(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) { 
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.ezpair_select_device);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {	   
		Debug.Msg(Debug.kTrace, "DeviceListActivity onCreate called");

		super.onCreate(savedInstanceState);

		_isBeingDestroyed = false;
		_broadcastReceiverRegistration = false;
		_defaultConfiguration = "server:ScanAPI-1";
		_localbtaddress= "unknown";


		// Setup the window
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);

		// Set the title
		setTitle(R.string.ezpair_select_device);
		

		// Initialize the button to perform device discovery
		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				v.setVisibility(View.GONE);
			}
		});
		
		// Bluetooth class of device sent to the scanner
		_cod[0] = 0;
		_cod[1] = (char)0x1F;
		_cod[2] = 0;
		_scanObjReceived = new ISktScanObject[1];

		// Get the local Bluetooth adapter
		_btAdapter = BluetoothAdapter.getDefaultAdapter();

		// Restore the non configured instance
		Object storedNonConfigurationInstance = getLastNonConfigurationInstance();

		//This is mostly true unless user is moving the phone or change the orientation
		if(storedNonConfigurationInstance == null)
		{	
			Debug.Msg(Debug.kTrace, "DeviceListActivity onCreate first time");
			_scanApiManagement = initializeScanApi();
			
			_scanApiManagement.setPairedDevicesAdapter(new ArrayAdapter<DeviceListItem>(this, R.layout.device_name));
			_scanApiManagement.setNewDevicesAdapter(new ArrayAdapter<String>(this, R.layout.device_name));

		}
		else
		{
			Debug.Msg(Debug.kTrace, "DeviceListActivity onCreate restore Non Configuration");

			_scanApiManagement = (ScanApiManagement) storedNonConfigurationInstance;

			// After a configuration change, the consumer is restarted only if init has already
			// completed. Otherwise the pending init callback starts it.
			if(_scanApiManagement.getScanApiInitialized())
			{
				_handler.sendEmptyMessage(MSG_SCANAPI_CONSUMER);
			}
		}

		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(_scanApiManagement.getPairedDevicesAdapter());
		pairedListView.setOnItemClickListener(_pairedDevicesClickListener);		

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(_scanApiManagement.getNewDevicesAdapter());
		newDevicesListView.setOnItemClickListener(_newDevicesClickListener);
		
 		//show the wait dialog while ScanAPI is not initialized
		if(!_scanApiManagement.getScanApiInitialized())
		{
			// The dialog id survives configuration changes, so the same dialog is shown again. An
			// id of 0 shows nothing.
			_scanApiManagement.setCurrentDlgId(PLEASE_WAIT_DLG);
		}

		
		Debug.Msg(Debug.kTrace,"About to show a Dialog ID:" + _scanApiManagement.getCurrentDlgId());
		
		doShowDialog(_scanApiManagement.getCurrentDlgId());		

		
		// Reset so that a later real destroy aborts ScanAPI. onRetainNonConfigurationInstance sets
		// this just before a configuration-change destroy.
		_scanApiManagement.setRetainNonConfiguration(false);
	}
	
	/**
	 * Initialize the ScanAPI class
	 */
	private ScanApiManagement initializeScanApi()
	{
		ScanApiManagement scanApiManagement = new ScanApiManagement();

		// Let's play with the ScanAPI ownership
		SktScanApiOwnership scanApiOwnership =  new SktScanApiOwnership(_onScanApiOwnershipNotification, "SocketEZPair");
		scanApiManagement.setScanApiOwnership(scanApiOwnership);
		
		// Now register with the manager
		scanApiManagement.getScanApiOwnership().register(getApplicationContext());
		
		// Calling askForOwnership will execute the given callback when appropriate
		scanApiManagement.getScanApiOwnership().askForOwnership();
		
		scanApiManagement.setScanApi(SktClassFactory.createScanApiInstance());
		
		return scanApiManagement;
	}

	/**
	 * Handle Destroy case
	 *	
	 */
  	@Override
	protected void onDestroy()
	{
  		Debug.Msg(Debug.kTrace, "DeviceListActivity onDestroy called");

  		super.onDestroy();
  		
  		_isBeingDestroyed = true;
  		
		//Make sure we stop discovering anything we might have started
  		if (_btAdapter != null)
  		{
  			Debug.Msg(Debug.kTrace, "DeviceListActivity onDestroy cancel discovery");
  			_btAdapter.cancelDiscovery();
  		}

		// If we got a registration when the activity was created unregister now
		if (_broadcastReceiverRegistration) {
			unregisterReceiver(_broadcastReceiver);
		}

		Debug.Msg(Debug.kTrace, "DeviceListActivity onDestroy check if ScanAPI is initialized");
		
		//Restore the ScanAPI configuration to its original values unless we are only changing configuration
		if((_scanApiManagement.getScanApi()!= null) && (!_scanApiManagement.getRetainNonConfiguration())) {
			abortScanApi();
		}
		
		// if a Dialog Box is displayed, one needs to destroy it now
		doDismissDialog();
	}
  	
    /**
     * This method restores the ScanAPI configuration to its original or default
     * setting and then sets the abort property.
     */
    private void abortScanApi()	{
        //Now let's put the KSktScanPropIdScanAPIConfiguration back to its original
        //setting.
        Debug.Msg( Debug.kTrace, "DeviceListActivity abort ScanAPI and restore it to its original configuration");
		// An empty original configuration means none was captured, so only the abort is sent and
		// nothing is restored.
		if( _scanApiManagement.getOriginalConfiguration().length() != 0) {
		    // Any original value containing "server:" is put back as it was. Any other value is
		    // replaced with "server:ScanAPI-1".
		    if( _scanApiManagement.getOriginalConfiguration().indexOf("server:")!= -1) {
		        postSetScanAPIConfiguration(_scanApiManagement.getOriginalConfiguration());
		    }
		    else {
		        postSetScanAPIConfiguration(_defaultConfiguration);
		    }
		}

		// Queued after the configuration restore. The queue is sent strictly first-in first-out,
		// one command at a time, so the restore reaches ScanAPI before the abort.
		postSetScanAPIAbort();

		Debug.Msg( Debug.kTrace, "DeviceListActivity abort ScanAPI done with the ScanAPI restore to initial settings");

    }
  	
	/**
	 * Keep the ScanAPI state across a configuration change such as an orientation change
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		super.onRetainNonConfigurationInstance();

		Debug.Msg(Debug.kTrace, "DeviceListActivity onRetainNonConfigurationInstance");

		// Tells onDestroy this destroy is only a configuration change. onCreate casts this object
		// back and resets the flag.
		_scanApiManagement.setRetainNonConfiguration(true);
		// The new instance polls ScanAPI and times out on its own handler.
		_handler.removeMessages(MSG_SCANAPI_CONSUMER);
		_handler.removeMessages(MSG_CONNECTING_TIMEOUT);
		return (_scanApiManagement);
	}
	
 
	protected Dialog onCreateDialog(int dialogToDisplay) {	
		Dialog localDlg = super.onCreateDialog(dialogToDisplay);
		
		switch(dialogToDisplay) {
    	case PLEASE_WAIT_DLG:
           	localDlg = ProgressDialog.show(this, "", getString(R.string.ezpair_pleaseWaitWhileInitializingScanAPI), true);
        	_dlgToDismiss=dialogToDisplay;
    		break;

    	case CONNECTING_TO_SCANNER_DLG:
           	localDlg = ProgressDialog.show(this, "", getString(R.string.ezpair_connectingToYourScanner), true);
        	localDlg.setCancelable(true);
        	_dlgToDismiss=dialogToDisplay;
        	_handler.sendEmptyMessageDelayed(MSG_CONNECTING_TIMEOUT, 15 * 1000);
            break;

    	default:
    		break;
         }

		return localDlg;
	}
	
	/**
	 * Once the ScanAPI is initialized we can display the paired device list,
	 * unless an abort is in progress
	 */
	private void displayScannerList(BluetoothAdapter btAdapter) {

		// With an abort in progress, no list is built and no dialog is dismissed here.
		if (_scanApiManagement.isAbortInProgress() == false) {
		    Debug.Msg(Debug.kTrace, "About to display the list of paired devices");
			BluetoothAddress bluetoothAddress = new BluetoothAddress(getApplicationContext());
			String localBdAddress = bluetoothAddress.get();
			Debug.Msg(Debug.kTrace, "Local BD Address: "+ localBdAddress);

			// If the address cannot be read, only an error row is shown and _localbtaddress keeps
			// its earlier value.
			if(localBdAddress!= null)
			{
				// Used later for the profile configuration sent when a scanner arrives.
				_localbtaddress=localBdAddress;

				// Get a set of currently paired devices
				Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

				// If there are paired devices, add each one to the ArrayAdapter
				if (pairedDevices.size() > 0) {
					findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
					for (BluetoothDevice device : pairedDevices) {
						DeviceListItem deviceListItem = new DeviceListItem();
						// The same name + "\n" + address format; the click listener removes the
						// last 18 characters.
						deviceListItem._deviceToConnect =  device.getName() + "\n" + device.getAddress();
						_scanApiManagement.getPairedDevicesAdapter().add(deviceListItem);
					}
				} else {
					String noDevices = getResources().getText(R.string.ezpair_none_paired).toString();
					DeviceListItem noDeviceListItem = new DeviceListItem();
					noDeviceListItem._errMessage = noDevices;
					_scanApiManagement.getPairedDevicesAdapter().add(noDeviceListItem);
				}
			}
			else
			{
				//the local Bluetooth address could not be retrieved
				String errorMessage = getResources().getText(R.string.ezpair_unable_retrieve_bd_address).toString();
				DeviceListItem pairedDevicesErrorListItem = new DeviceListItem();
				pairedDevicesErrorListItem._errMessage = errorMessage;
				_scanApiManagement.getPairedDevicesAdapter().add(pairedDevicesErrorListItem);
			}

			doDismissDialog();
			Debug.Msg(Debug.kTrace, "Done displaying the list of paired devices");
		}
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		Debug.Msg(Debug.kTrace, "doDiscovery()");

		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.ezpair_scanning);

		// Turn on sub-title for new devices
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);


		// If we're already discovering, stop it
		if (_btAdapter.isDiscovering()) {
			_btAdapter.cancelDiscovery();
		}

		// Register for broadcasts when a device is discovered
		// this will be removed when the class itself gets destroyed
		if (!_broadcastReceiverRegistration) {
			_broadcastReceiverRegistration = true;
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			registerReceiver(_broadcastReceiver, filter);

			// Register for broadcasts when discovery has finished
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(_broadcastReceiver, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(_broadcastReceiver, filter);
		}

		// Clear out the new devices list
		_scanApiManagement.getNewDevicesAdapter().clear();
		
		// Start the discovery process
		_btAdapter.startDiscovery();
	}

	/**
	 * The on-click listener for all devices in the ListViews
	 */
	private AdapterView.OnItemClickListener _pairedDevicesClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {

			// Cancel discovery because it costs a lot of juice for the radio
			_btAdapter.cancelDiscovery();
			
			// Because we are trying to pair for another device
			Button scanButton = (Button)findViewById(R.id.button_scan);
			scanButton.setVisibility(View.GONE);

			// Get the device name by removing the newline and the 17 chars of the MAC address
			DeviceListItem item = _scanApiManagement.getPairedDevicesAdapter().getItem(position);
			// Error rows have no device text, so clicks on them are ignored.
			if(item.isADevice())
			{
				String info = item._deviceToConnect;
				// Drops the newline and the 17-character address from the end of the row. For
				// example, "Scanner\n00:11:22:33:44:55" is 25 characters long, and substring(0, 7)
				// gives "Scanner". This relies on the name + "\n" + address format built in
				// displayScannerList.
				String deviceName = info.substring(0, info.length() - 18);
				deviceName = "client:" + deviceName;
				doShowDialog(CONNECTING_TO_SCANNER_DLG);
				postSetScanAPIConfiguration(deviceName);
			}
		}
	};

	/**
	 * The on-click listener for all New devices in the ListViews
	 */
	private AdapterView.OnItemClickListener _newDevicesClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {

			// Cancel discovery because it's costly and we're about to connect
			_btAdapter.cancelDiscovery();
			setTitle(R.string.ezpair_pairing);
			
			// Because we are trying to pair for another device
			Button scanButton = (Button)findViewById(R.id.button_scan);
			scanButton.setVisibility(View.GONE);

			
			// Get the device name and MAC address, which is the last 17 chars in the View
			TextView textView = (TextView)v;
			String info = textView.getText().toString();
			// Uses the same 18-character split as the paired list. For
			// "Scanner\n00:11:22:33:44:55" the name is "Scanner", and the address starts at 7 + 1,
			// just past the newline.
			String name = info.substring(0, info.length() - 18);
			// Starts at name.length()+1 to skip the newline, so the address is exactly the last 17
			// characters.
			String address = info.substring(name.length()+1, info.length());
			
			BluetoothPairing bluetoothPairing = new BluetoothPairing();
			
			bluetoothPairing.bond(address, name, _pairingNotification);
		}
	};

	/**
	 * This is the notification handler for EZPair
	 */
	private IBluetoothPairingNotification _pairingNotification = new IBluetoothPairingNotification() {
		@Override
		public void OnPairingResult(int errorStatus, String deviceName, String deviceAddress) {
			// On pairing failure no connecting dialog is shown and no configuration is sent.
			String serialPorts = "client:" + deviceName;
			Map<String, String> flurryEvent = new HashMap<String, String>();
			flurryEvent.put("deviceName", deviceName);

			FlurryAgent.logEvent( "EZPairBluetoothPairTo", flurryEvent );

			if (BluetoothPairing.Error.isSuccess(errorStatus)) {				
				doShowDialog(CONNECTING_TO_SCANNER_DLG);
				postSetScanAPIConfiguration(serialPorts);				
			}
		}
	};

    
    ICommandContextCallback _onGetScanApiConfiguration = new ICommandContextCallback(){
        @Override
        public void run(long result, ISktScanObject scanObj) {
            if (SktScanErrors.SKTSUCCESS(result)) {
                if( scanObj.getProperty().getString().getLength() > 0) {
                    _scanApiManagement.setOriginalConfiguration( scanObj.getProperty().getString().getValue());
                }
                else {
                    // An empty value makes abortScanApi skip the configuration restore.
                    _scanApiManagement.setOriginalConfiguration("");
                }
                Debug.Msg(Debug.kTrace, "Orginal configuration: " + _scanApiManagement.getOriginalConfiguration());                        
            }
        }
    };

    ICommandContextCallback _onSetScanApiAbort = new ICommandContextCallback() {
        @Override
        public void run(long result, ISktScanObject scanObj) {
            doDismissDialog();
            
            if (!SktScanErrors.SKTSUCCESS(result)) {
                // Only a failed abort closes ScanAPI here. After a successful abort, ScanAPI is
                // closed when its Terminate message arrives in handleScanObject.
                closeScanApi();
            }
        }
    };
        
	/**
	 * Private class to keep definition of the device we are trying to connect to
	 */
	class DeviceListItem
	{
		public String _deviceToConnect = "";
		public String _errMessage = "";
		public String toString()
		{
			// ArrayAdapter displays this text: the device text, or the error message when there is
			// no device.
			String returnString = _deviceToConnect;
			if(returnString.length() == 0)
			{
				returnString = _errMessage;
			}
			return returnString;
		}
		
		public boolean isADevice()
		{
			return (_deviceToConnect.length() > 0);
		}
	}

	/**
	 * Debug Class to support the trace out
	 *
	 */
	static class Debug
	{
		public static final int	kTrace = 1;
		public static final int	kWarning = 2;
		public static final int	kError = 3;
		static public void Msg(int level, final String message)
		{
			String TAG= "SocketEZPair";
			if( level == kTrace ) {
				Log.d(TAG, message);
			}
			else if( level == kWarning ) {
				Log.w(TAG, message);
			}
			else if( level == kError ) {
				Log.e( TAG, message);
			}
			else {
				// Any unknown level is logged at info.
				Log.i( TAG, message);
			}
		}
	}
   	  
   	boolean _isBeingDestroyed;

   	/**
	 * Private class to manage all the ScanAPI items we will need to restore at Orientation time
	 */
	static class ScanApiManagement
	{
     	private boolean _retainNonConfiguration;
     	private boolean _scanApiInitialized;
		private ISktScanApi _scanApi;
		/**
		 * The command queue is shared by every sender. It survives configuration changes because
		 * this object is retained.
		 */
		private Vector<CommandContext> _commandContexts = new Vector<CommandContext>(20);
		private ArrayAdapter<String> _newDevicesAdapter;				//keep track of all devices discovered
		private ArrayAdapter<DeviceListItem> _pairedDevicesAdapter;	//keep track of all paired devices
        private int _currentDlgId=0;
        private ProgressDialog _connectingDlg;
        private ProgressDialog _scanInitDlg;
        private SktScanApiOwnership _scanApiOwnership;
        String _originalConfiguration="";
        private boolean _abortInProgress=false;

	
		/**
		 * Mark the abort as in progress
		 */
		public void setAbortInProgress(){
			_abortInProgress = true;
		}

		/**
		 * @return the _abortInProgress
		 */
		public boolean isAbortInProgress(){
			return _abortInProgress;
		}

		public ScanApiManagement()
		{

		}

		/**
		 * @param scanApi the _scanApi to set
		 */
		public void setScanApi( ISktScanApi scanApi ) {
			_scanApi = scanApi;
		}

		/**
		 * @return the _scanApi
		 */
		public ISktScanApi getScanApi() {
			return _scanApi;
		}

		/**
		 * @param scanApiOwnership the _scanApiOwnership to set
		 */
		public void setScanApiOwnership( SktScanApiOwnership scanApiOwnership ) {
			_scanApiOwnership = scanApiOwnership;
		}

		/**
		 * @return the _scanApiOwnership
		 */
		public SktScanApiOwnership getScanApiOwnership() {
			return _scanApiOwnership;
		}

		/**
		 * @param retainNonConfiguration the _retainNonConfiguration to set
		 */
		public void setRetainNonConfiguration( boolean retainNonConfiguration ) {
			_retainNonConfiguration = retainNonConfiguration;
		}

		/**
		 * @return the _retainNonConfiguration
		 */
		public boolean getRetainNonConfiguration() {
			return _retainNonConfiguration;
		}

		/**
		 * @param scanApiInitialized the _scanApiInitialized to set
		 */
		public void setScanApiInitialized( boolean scanApiInitialized ) {
			_scanApiInitialized = scanApiInitialized;
		}

		/**
		 * @return the _scanApiInitialized
		 */
		public boolean getScanApiInitialized() {
			return _scanApiInitialized;
		}

		public  Vector<CommandContext> getCommandContexts() {
			return _commandContexts;
		}
	
		 public ProgressDialog getScanInitDlg() {
			return _scanInitDlg;
		}

		public void setScanInitDlg( ProgressDialog scanInitDlg ) {
			_scanInitDlg = scanInitDlg;
		}

		public ProgressDialog getConnectingDlg() {
			return _connectingDlg;
		}

		public void setConnectingDlg( ProgressDialog connectingDlg ) {
			_connectingDlg = connectingDlg;
		}

		public int getCurrentDlgId() {
			return _currentDlgId;
		}

		public void setCurrentDlgId( int currentDlg ) {
			_currentDlgId = currentDlg;
		}

		public void setPairedDevicesAdapter( ArrayAdapter<DeviceListItem> pairedDevicesArrayAdapter ) {
			_pairedDevicesAdapter = pairedDevicesArrayAdapter;
		}

		public ArrayAdapter<DeviceListItem> getPairedDevicesAdapter() {
			return _pairedDevicesAdapter;
		}

		public void setNewDevicesAdapter( ArrayAdapter<String> newDevicesArrayAdapter ) {
			_newDevicesAdapter = newDevicesArrayAdapter;
		}

		public ArrayAdapter<String> getNewDevicesAdapter() {
			return _newDevicesAdapter;
		}

        public void setOriginalConfiguration( String originalConfiguration ) {
            _originalConfiguration = originalConfiguration;
        }

        public String getOriginalConfiguration() {
            return _originalConfiguration;
        }

	}
}
