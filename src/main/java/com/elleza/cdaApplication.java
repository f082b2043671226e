/*
 * Application subclass that publishes itself as a static instance in onCreate and owns the private
 * shared preferences used by Utils.
 */
package com.elleza;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class cdaApplication extends Application
{


	private static cdaApplication mInstance;

	private SharedPreferences sharedpreferences;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mInstance = this;
	}

	public static synchronized cdaApplication getInstance()
	{
		return mInstance;
	}

	public void init()
	{
		sharedpreferences = getSharedPreferences(getResources().getString(R.string.preference_name), Context.MODE_PRIVATE);
	}

	/**
	 * Loads the preferences lazily, so Utils works even if init was never called.
	 */
	public SharedPreferences getSharedpreferences()
	{
		if (sharedpreferences == null)
		{
			sharedpreferences = getSharedPreferences(getResources().getString(R.string.preference_name), Context.MODE_PRIVATE);
		}
		return sharedpreferences;
	}
}
