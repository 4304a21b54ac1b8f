/*
 * Keeps an initialized flag and four key strings in the app-private shared preferences file named
 * crypto. Each value is written with commit, so it is on disk before the setter returns. Each
 * getter returns an empty string, or false for the flag, when nothing has been stored.
 */
package com.veldefen.linglong.crypto;

import android.content.Context;
import android.content.SharedPreferences;

public class CryptoPreferences {
	private static final String PREFERENCES_NAME = "crypto";

	private static final String PREF_INITIED = "initied";
	
	private static final String PREF_PRIVATE_KEY = "private_key";
	private static final String PREF_PUBLIC_KEY = "public_key";
	private static final String PREF_MASTER_KEY = "master_key";
	private static final String PREF_LOCAL_KEY = "local_key";
	
	private SharedPreferences prefs;

    public Object primary;

    public Object secondary;

    public Object tertiary;
	
	/**
	 * Package-private, so instances are created only from within this package.
	 */
	CryptoPreferences(Context context) {
		prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * The value is stored under the initied key, and passing false makes isInitialized report
	 * false again.
	 */
	public void setInitialized(boolean armed) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_INITIED, armed);
		editor.commit();
	}
	
	public boolean isInitialized()
	{
		return prefs.getBoolean(PREF_INITIED, false);
	}
	
	public void setPrivateKey(Context context, String keyString)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_PRIVATE_KEY, keyString);
		editor.commit();
	}
	
	public String getPrivateKey()
	{
		return prefs.getString(PREF_PRIVATE_KEY, ""); 
	}
	
	public void setPublicKey(Context context, String keyString)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_PUBLIC_KEY, keyString);
		editor.commit();
	}
	
	public String getPublicKey()
	{
		return prefs.getString(PREF_PUBLIC_KEY, ""); 
	}
	
	public void setMasterKey(Context context, String keyString)
	{
		// Opens the file through the passed context rather than prefs. The name and mode are the
		// same, so getMasterKey reads back what is written here.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PREF_MASTER_KEY, keyString);
		editor.commit();
	}
	
	public String getMasterKey()
	{
		return prefs.getString(PREF_MASTER_KEY, ""); 
	}
	
	public void setLocalKey(Context context, String keyString)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PREF_LOCAL_KEY, keyString);
		editor.commit();
	}
	
	public String getLocalKey()
	{
		return prefs.getString(PREF_LOCAL_KEY, ""); 
	}
}
