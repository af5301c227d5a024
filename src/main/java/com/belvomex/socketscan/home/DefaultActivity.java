package com.belvomex.socketscan.home;

import android.support.v7.app.AppCompatActivity;

/**
 * The keyboard wedge's home screen.
 */
public class DefaultActivity extends AppCompatActivity {
    public void showMessage(String message) {
    }
}
