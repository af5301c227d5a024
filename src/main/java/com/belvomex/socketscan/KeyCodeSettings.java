/*
 * Parcelable holder of a key name, its list of choices and the current selection, so it can be
 * passed between activities. writeToParcel and the private Parcel constructor must use the same
 * field order: name, choices, then selection.
 */
package com.belvomex.socketscan;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyCodeSettings implements Parcelable {
	private String[] _choices;
	private String _keyName;
	private String _selection;

	public String getName(){
		return _keyName;
	}
	public void   setName(String keyName){
		_keyName = keyName;
	}

	public String[]   getChoices(){
		return _choices;
	}
	public void  setChoices(String[] choices){
		_choices = choices;
	}

	public String getSelection(){
		return _selection;
	}
	public void   setSelection(String selection){
		_selection = selection;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in the Parcel constructor; swapping them would assign
		// values to the wrong fields.
		dest.writeString(_keyName);
		dest.writeStringArray(_choices);
		dest.writeString(_selection);
	}
	/**
	 * Factory that Parcelable requires; createFromParcel delegates to the private constructor.
	 */
	public static final Parcelable.Creator<KeyCodeSettings> CREATOR =
			new Parcelable.Creator<KeyCodeSettings>() {
		public KeyCodeSettings createFromParcel(Parcel in) {
			return new KeyCodeSettings(in);
		}
		public KeyCodeSettings[] newArray(int size) {
			return new KeyCodeSettings[size];
		}
	};
	private KeyCodeSettings(Parcel in) {
		_keyName = in.readString();
		_choices = in.createStringArray();
		_selection = in.readString();
	}
}
