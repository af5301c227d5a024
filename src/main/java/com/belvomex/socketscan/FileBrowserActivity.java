package com.belvomex.socketscan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvomex.scannersettings.ScannerSettingsApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders and files and returns the chosen file's path in the extra CURRENTPATH.
 * It starts in the folder the exports are written to (getSDPath).
 */
public class FileBrowserActivity extends Activity {
	public static final String CURRENTPATH = "CURRENTPATH";

	private ArrayAdapter<FileInfo> _adapter;

	/**
	 * The application's external files folder, or its private files folder when there is no
	 * external storage.
	 */
	public static String getSDPath() {
		ScannerSettingsApplication application = ScannerSettingsApplication.getInstance();
		File folder = application.getExternalFilesDir(null);
		if (folder == null) {
			folder = application.getFilesDir();
		}
		return folder.getAbsolutePath();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_adapter = new ArrayAdapter<FileInfo>(this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				FileInfo info = getItem(position);
				view.setText(info.Name);
				view.setCompoundDrawablesWithIntrinsicBounds(info.getIconResourceId(), 0, 0, 0);
				view.setCompoundDrawablePadding(8);
				return view;
			}
		};
		ListView list = new ListView(this);
		list.setAdapter(_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileInfo info = _adapter.getItem(position);
				if (info.IsDirectory) {
					browse(new File(info.Path));
				} else {
					Intent result = new Intent();
					result.putExtra(CURRENTPATH, info.Path);
					setResult(Activity.RESULT_OK, result);
					finish();
				}
			}
		});
		setContentView(list);
		browse(new File(getSDPath()));
	}

	private void browse(File folder) {
		setTitle(folder.getAbsolutePath());
		_adapter.clear();
		File parent = folder.getParentFile();
		if (parent != null) {
			FileInfo up = new FileInfo();
			up.Name = "..";
			up.IsDirectory = true;
			up.Path = parent.getAbsolutePath();
			_adapter.add(up);
		}
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			ArrayList<FileInfo> folders = new ArrayList<FileInfo>();
			ArrayList<FileInfo> documents = new ArrayList<FileInfo>();
			for (File file : files) {
				FileInfo info = new FileInfo();
				info.Name = file.getName();
				info.Path = file.getAbsolutePath();
				info.IsDirectory = file.isDirectory();
				(info.IsDirectory ? folders : documents).add(info);
			}
			_adapter.addAll(folders);
			_adapter.addAll(documents);
		}
	}
}
