package com.belvomex.socketscan.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.belvomex.socketscan.AboutActivity;
import com.belvomex.socketscan.R;
import com.belvomex.socketscan.SettingsActivity;
import com.belvomex.socketscan.SocketScanAndroid;
import com.belvomex.socketscan.home.setup.SetupListItemAdapter;

/**
 * The keyboard wedge's home screen: the setup checklist above the connected scanner
 * (DeviceListFragment). The input method's notification opens it, with its error message if any.
 */
public class DefaultActivity extends AppCompatActivity {
    private SetupListItemAdapter mSetupAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        RecyclerView setupList = (RecyclerView) findViewById(R.id.setup_list);
        setupList.setLayoutManager(new LinearLayoutManager(this));
        mSetupAdapter = new SetupListItemAdapter(this);
        setupList.setAdapter(mSetupAdapter);

        String message = getIntent().getStringExtra(SocketScanAndroid.EXTRA_MESSAGE);
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSetupAdapter.open();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSetupAdapter.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_about) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showMessage(String message) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }
}
