package com.belvomex.socketscan.softkeyboard;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.belvomex.socketscan.R;

/**
 * Input method showing a LatinKeyboardView: letters are committed as typed (shift for one letter,
 * a second shift locks the capitals, a third releases them), the mode key switches between the
 * letters and the symbols, delete sends a delete key, Enter goes through socketOverrideSendKey
 * and the cancel key hides the keyboard.
 */
public class SoftKeyboard extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    protected LatinKeyboardView mInputView;
    protected LatinKeyboard mQwertyKeyboard;
    protected LatinKeyboard mSymbolsKeyboard;
    protected LatinKeyboard mSymbolsShiftedKeyboard;
    protected LatinKeyboard mCurKeyboard;

    private boolean mCapsLock;

    /**
     * Builds the keyboards; called before the first input and again after a configuration change.
     */
    @Override
    public void onInitializeInterface() {
        mQwertyKeyboard = getQwertyKeyboard();
        mSymbolsKeyboard = new LatinKeyboard(this, R.xml.symbols);
        mSymbolsShiftedKeyboard = new LatinKeyboard(this, R.xml.symbols_shift);
    }

    protected LatinKeyboard getQwertyKeyboard() {
        return new LatinKeyboard(this, R.xml.qwerty);
    }

    @Override
    public View onCreateInputView() {
        mInputView = (LatinKeyboardView) getLayoutInflater().inflate(R.layout.input, null);
        mInputView.setOnKeyboardActionListener(this);
        mInputView.setKeyboard(mQwertyKeyboard);
        return mInputView;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // Each input starts on the letters, unshifted.
        mCurKeyboard = mQwertyKeyboard;
        mCurKeyboard.setShifted(false);
        mCapsLock = false;
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        mInputView.setKeyboard(mCurKeyboard);
        mInputView.closing();
    }

    /**
     * Sends a key down and up of the given key code to the current input.
     */
    protected void keyDownUp(int keyEventCode) {
        InputConnection ic = getCurrentInputConnection();
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    /**
     * Commits whatever text is being composed in the input, so that what follows comes after it.
     */
    protected void commitTyped(InputConnection inputConnection) {
        inputConnection.finishComposingText();
    }

    /**
     * Lets a subclass send the Enter key (code 10) its own way; returns true when it did.
     */
    public boolean socketOverrideSendKey(int keyCode) {
        return false;
    }

    public void onKey(int primaryCode, int[] keyCodes) {
        Keyboard current = mInputView.getKeyboard();
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                keyDownUp(KeyEvent.KEYCODE_DEL);
                break;
            case Keyboard.KEYCODE_SHIFT:
                handleShift(current);
                break;
            case Keyboard.KEYCODE_CANCEL:
                requestHideSelf(0);
                mInputView.closing();
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                setKeyboard(isSymbols(current) ? mQwertyKeyboard : mSymbolsKeyboard);
                break;
            case '\n':
                if (!socketOverrideSendKey(primaryCode)) {
                    keyDownUp(KeyEvent.KEYCODE_ENTER);
                }
                break;
            default:
                handleCharacter(primaryCode, current);
        }
    }

    private boolean isSymbols(Keyboard keyboard) {
        return keyboard == mSymbolsKeyboard || keyboard == mSymbolsShiftedKeyboard;
    }

    private void setKeyboard(LatinKeyboard keyboard) {
        mCapsLock = false;
        keyboard.setShifted(keyboard == mSymbolsShiftedKeyboard);
        mInputView.setKeyboard(keyboard);
    }

    private void handleShift(Keyboard current) {
        if (current == mSymbolsKeyboard) {
            setKeyboard(mSymbolsShiftedKeyboard);
        } else if (current == mSymbolsShiftedKeyboard) {
            setKeyboard(mSymbolsKeyboard);
        } else if (!mInputView.isShifted()) {
            mInputView.setShifted(true);
        } else if (!mCapsLock) {
            mCapsLock = true;
        } else {
            mCapsLock = false;
            mInputView.setShifted(false);
        }
    }

    private void handleCharacter(int primaryCode, Keyboard current) {
        boolean letters = !isSymbols(current);
        if (letters && mInputView.isShifted()) {
            primaryCode = Character.toUpperCase(primaryCode);
            if (!mCapsLock) {
                mInputView.setShifted(false);
            }
        }
        getCurrentInputConnection().commitText(String.valueOf((char) primaryCode), 1);
    }

    public void onPress(int primaryCode) {
    }

    public void onRelease(int primaryCode) {
    }

    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(text, 1);
        }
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
