package com.belvomex.socketezpair;

import android.app.Activity;

public class ScannerTypeActivity extends Activity {
}
