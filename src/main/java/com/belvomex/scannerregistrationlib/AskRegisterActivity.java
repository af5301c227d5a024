package com.belvomex.scannerregistrationlib;

import android.app.Activity;

public class AskRegisterActivity extends Activity {
}
