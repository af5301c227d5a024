package com.belvomex.socketscan.softkeyboard;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.view.inputmethod.InputConnection;

import com.belvomex.socketscan.R;

public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    protected LatinKeyboardView mInputView;
    protected LatinKeyboard mQwertyKeyboard;
    protected LatinKeyboard mSymbolsKeyboard;
    protected LatinKeyboard mCurKeyboard;

    protected LatinKeyboard getQwertyKeyboard() {
        return new LatinKeyboard(this, R.xml.qwerty);
    }

    protected void keyDownUp(int keyEventCode) {
    }

    protected void commitTyped(InputConnection inputConnection) {
    }

    public boolean socketOverrideSendKey(int keyCode) {
        return false;
    }

    public void onKey(int primaryCode, int[] keyCodes) {
    }

    public void onPress(int primaryCode) {
    }

    public void onRelease(int primaryCode) {
    }

    public void onText(CharSequence text) {
    }

    public void swipeLeft() {
    }

    public void swipeRight() {
    }

    public void swipeDown() {
    }

    public void swipeUp() {
    }
}
