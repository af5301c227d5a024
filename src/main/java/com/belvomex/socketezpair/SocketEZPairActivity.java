package com.belvomex.socketezpair;

import android.app.Activity;

public class SocketEZPairActivity extends Activity {
}
