/*
 * A keyboard view that draws a small grey hint in the upper right of every key with popup
 * characters, showing the first of them. A long press on the cancel key is reported to the action
 * listener as the options code instead of the default long-press handling.
 */
package com.belvomex.socketscan.softkeyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.Keyboard.Key;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import java.util.List;

public class LatinKeyboardView extends KeyboardView {

    /**
     * Negative so it cannot clash with a character code; the service's onKey opens the language
     * menu when it gets this value.
     */
    static final int KEYCODE_OPTIONS = -100;
    Paint mPaint;
    float keyTextSize = 24;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setTextAlign(Align.CENTER);
        mPaint.setTextSize(20);
        mPaint.setColor(Color.GRAY);
    }

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
        mPaint.setTextAlign(Align.CENTER);
        mPaint.setTextSize(20);
        mPaint.setColor(Color.GRAY);
    }

    @Override
    protected boolean onLongPress(Key key) {
        // Only the first code of the key is checked, so a key with several codes counts as cancel
        // only when cancel comes first.
        if (key.codes[0] == Keyboard.KEYCODE_CANCEL) {
            getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
            return true;
        } else {
            return super.onLongPress(key);
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int yOffset = 0;
        boolean first = true;
        List<Key> keys = getKeyboard().getKeys();
        for(Key key : keys){
            if(first == true){
                    first = false;
                    // Size and offset come from the first key only and so assume equal key
                    // heights; a key 80 px high gives text size 20 and a hint baseline 32 px below
                    // the key top.
                    mPaint.setTextSize(key.height / 4);
                    yOffset = key.height * 2 / 5;
            }
            if(key.popupCharacters != null){
                String label = String.valueOf(key.popupCharacters.charAt(0));
                // The hint is centred at three quarters of the key width, away from the main
                // label.
                canvas.drawText(label, key.x + (key.width * 3 / 4), key.y + yOffset, mPaint);
            }
        }
    }


}
