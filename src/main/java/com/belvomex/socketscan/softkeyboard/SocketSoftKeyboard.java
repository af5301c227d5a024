/*
 * An input method service that adds scanner-specific behaviour to the soft keyboard. It can turn
 * volume-up into a broadcast that fires the scanner trigger, keeps the symbols keyboard across
 * inputs of the same class, and can hide the keyboard unless it is shown twice quickly. A long
 * press on cancel opens a language menu whose choice is saved to preferences, sets mLang and
 * rebuilds the qwerty keyboard through getQwertyKeyboard. Scanner line feeds go through
 * socketOverrideSendKey, which maps them to a configurable key.
 */
package com.belvomex.socketscan.softkeyboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.belvomex.socketscan.R;
import com.belvomex.socketscan.SocketScanAndroid;

public class SocketSoftKeyboard extends SoftKeyboard{

    public static final int KEYVALUE_TAB=9;
    public static final int KEYVALUE_LINEFEED=10;
    public static final int KEYVALUE_ENTER=13;

    private boolean mFullscreen;
    private int mInputType;
    private boolean mSymbolsKeyboardDisplay;

    interface keyboardLang{
        byte kEnglish = 0;
        byte kGerman = 1;
        byte kFrench = 2;

        byte kLangLastID = 3;  // should be the last id + 1
    }
    public interface ImproveAppChoice{
        int YES=0;
        int NO=1;
    }
    public interface DoubleTapShowKeyboard{
        int NO=0;
        int YES=1;
    }
    protected int _enterKeyDecodedData=KeyEvent.KEYCODE_ENTER;
    protected int _lineFeedKeyDecodedData=KeyEvent.KEYCODE_ENTER;
    protected int _tabKeyDecodedData=KEYVALUE_TAB;
    protected int _enterKeySoftKeyboard=KeyEvent.KEYCODE_ENTER;
    protected int _improveApp=ImproveAppChoice.YES;			// if the user allows the sending of info.
    protected int mDoubleTapShowKeyboard=DoubleTapShowKeyboard.NO;            // allow or not the double tapping to show the keyboard.
    protected boolean mVolumeTrigger=false;                // use the volume keys as the scanner trigger.
    protected int mLang=keyboardLang.kEnglish;

    /**
     * Holds when the input view was last started; onStartInputView compares the new start against
     * it.
     */
    private Time mLastKeyboardShow = new Time();

    public SocketSoftKeyboard() {
        super();
        mLastKeyboardShow.setToNow();
    }
    @Override
    public void onCreate(){
        super.onCreate();
    }
    /*
     * Override to manage the volume keys if the trigger use is activated
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean theReturn=true;

        // Volume-up sends the trigger broadcast and volume-down is swallowed, both returning true
        // so the system volume does not change.
        if( (mVolumeTrigger) ){				// does the user request to use the volume for the trigger?

            if (keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
                Intent i= new Intent(SocketScanAndroid.SET_TRIGGER_DEVICE);
                sendBroadcast(i);
                return theReturn;
            }
            else {
                if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {
                    return theReturn;
                }
            }
        }
        theReturn=super.onKeyDown(keyCode, event);
        return theReturn;
    }
    @Override
    public void onStartInput (EditorInfo attribute, boolean restarting){
        SocketScanAndroid.Debug.Msg(SocketScanAndroid.Debug.kTrace,"super.onStartInput(), restarting:"+restarting);
        super.onStartInput(attribute, restarting);
        // Only the class bits of the input type are compared, so a variation change within the
        // same class keeps the current keyboard.
        final int inputType = attribute.inputType & EditorInfo.TYPE_MASK_CLASS;
        // Coming back to the same input class restores the symbols keyboard if it was showing; a
        // new class clears the flag so the letters keyboard is used.
        if (mInputType == inputType) {
            if( mSymbolsKeyboardDisplay ){
                mCurKeyboard = mSymbolsKeyboard;
            }
        } else {
            mSymbolsKeyboardDisplay=false;
        }
        mInputType = inputType;
    }
    @Override
    public void onStartInputView (EditorInfo attribute, boolean restarting){
        super.onStartInputView(attribute,restarting);
        SocketScanAndroid.Debug.Msg(SocketScanAndroid.Debug.kTrace,"super.onStartInputView(), restarting:"+restarting);
        Time now= new Time();
        now.setToNow();
        // With double tap on, a show more than 800 ms after the last one hides itself at once, so
        // the keyboard stays only when a second show follows within 800 ms.
        if( ( mDoubleTapShowKeyboard==DoubleTapShowKeyboard.YES ) && ( now.toMillis(true) > mLastKeyboardShow.toMillis(true)+800 ) ){
            requestHideSelf(0);
        }
        // Updated even when the keyboard was hidden, so the hidden show starts the 800 ms window
        // for the next one.
        mLastKeyboardShow=now;
    }
    @Override
    public boolean onEvaluateFullscreenMode (){
        boolean theReturn=super.onEvaluateFullscreenMode();
        SocketScanAndroid.Debug.Msg(SocketScanAndroid.Debug.kTrace,"super.onEvaluateFullscreenMode() returns: "+theReturn);
        // The check runs only when the platform asks for fullscreen, so it can turn fullscreen off
        // but never on.
        if(  theReturn ){
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screen_height = dm.heightPixels;
            float keyboard_height =  getResources().getDimension(R.dimen.key_height) * 4;
            SocketScanAndroid.Debug.Msg(SocketScanAndroid.Debug.kTrace,"Keyboard height: "+keyboard_height);
            SocketScanAndroid.Debug.Msg(SocketScanAndroid.Debug.kTrace,"Screen height: "+screen_height);
            // With a 1000 px screen the limit is 600 px; keys 160 px high give 640 px, so
            // fullscreen stays on, while 140 px keys give 560 px and turn it off.
            mFullscreen = keyboard_height > screen_height*0.6;
            SocketScanAndroid.Debug.Msg(SocketScanAndroid.Debug.kTrace,"onEvaluateFullscreenMode returns " + mFullscreen);
            if( mFullscreen!=theReturn ) {
                theReturn=mFullscreen;
            }
        }
        return theReturn;
    }
    @Override
    protected LatinKeyboard getQwertyKeyboard(){
        LatinKeyboard theReturn;
        // creates a preferred keyboard based on user lang pref.
        switch( mLang ){
            case keyboardLang.kGerman:
                theReturn = new LatinKeyboard(this, R.xml.qwertygem);
                break;
            case keyboardLang.kFrench:
                theReturn = new LatinKeyboard(this, R.xml.qwertyfr);
                break;
            case keyboardLang.kEnglish:
            default:
                theReturn = super.getQwertyKeyboard();
        }
        return theReturn;
    }
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // This code arrives from the long press on the cancel key and is not passed to the
        // superclass.
        if (primaryCode == LatinKeyboardView.KEYCODE_OPTIONS) {
            showOptionsMenu();
        } else {
            super.onKey(primaryCode, keyCodes);
            if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE){
                // Mode change flips the flag that onStartInput uses to restore the symbols
                // keyboard.
                mSymbolsKeyboardDisplay=!mSymbolsKeyboardDisplay;
            }
        }
    }


    private void showOptionsMenu() {
        //Get Preference
        SharedPreferences prefs = getSharedPreferences("com.belvomex.socketscan_preferences", MODE_PRIVATE);
        // The preference is kept as a string, so it is parsed back to the index of the checked
        // item; it defaults to the first item.
        int current_checked = Integer.parseInt(prefs.getString("language_options", "0")) ;

        final String[] alertItems = getResources().getStringArray(R.array.languageoptions);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setNegativeButton("Cancel", null);

        builder.setSingleChoiceItems(alertItems, current_checked,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selection_index) {
                        //Enregistre preference
                        SharedPreferences mysettings = getSharedPreferences("com.belvomex.socketscan_preferences", MODE_PRIVATE);
                        SharedPreferences.Editor editor = mysettings.edit();
                        editor.putString("language_options", String.valueOf(selection_index));
                        editor.commit();
                        //switch keyboard
                        mLang = selection_index;
                        mQwertyKeyboard = getQwertyKeyboard();
                        mInputView.setKeyboard(mQwertyKeyboard);
                        dialog.cancel();
                    }
                });
        builder.setTitle("Change current language");
        AlertDialog optionsDialog = builder.create();
        optionsDialog.setCanceledOnTouchOutside(true);
        Window window = optionsDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog is attached to the keyboard view's window through its token, because the
        // service has no activity window for a normal dialog.
        lp.token = mInputView.getWindowToken();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(lp);
        // Keeps the dialog from taking over the input method while it is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        optionsDialog.show();
    }
    //
    // implementation of socketOverrideSendKey
    //---
    @Override
    public boolean socketOverrideSendKey(int keyCode){
        boolean theReturn=true;
        int keyVal;
        switch(keyCode){
            case KEYVALUE_LINEFEED:
                // A line feed with the setting at zero is dropped; values above 13 are sent as a
                // key press, so the default KEYCODE_ENTER of 66 goes as a key event.
                if (_enterKeySoftKeyboard==0)
                    return theReturn;
                else if (_enterKeySoftKeyboard > KEYVALUE_ENTER){
                    keyDownUp(_enterKeySoftKeyboard);
                    return theReturn;
                }
                else
                    keyVal = _enterKeySoftKeyboard;
                break;
            default:
                keyVal = keyCode;
        }
        InputConnection ic = getCurrentInputConnection();
        // Every other key code, and a line feed mapped to 1 to 13, is committed as one character,
        // the code read as a char value.
        ic.commitText(String.valueOf((char)keyVal), 1);
        return theReturn;
    }
}
