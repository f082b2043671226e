/*
 * Holds the block color codes, the storage percentages that weight random colors, and typed
 * get/set wrappers over cdaApplication's shared preferences. calculatePercentages reads internal
 * storage through StatFs and splits the used share among apps, media and OS. Each setter writes
 * one key with apply(), so the disk write happens asynchronously.
 */
package com.elleza;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Random;

public class Utils
{
	/**
	 * These codes also pick the bar layout and are written into the saved comma-separated log.
	 */
	public static final int BLOCK_FREE = 4;
	public static final int BLOCK_OS = 3;
	public static final int BLOCK_APPS = 2;
	public static final int BLOCK_MEDIA = 1;

	/**
	 * getHour multiplies these: 30 * 60 * 1000 = 1,800,000 ms.
	 */
	public static final int MINUTS = 60;
	public static final int SECONDS = 30;
	public static final int MILLIS = 1000;

	/**
	 * Percent shares set by calculatePercentages; they sum to 100.
	 */
	public static int sMedia = 0;
	public static int sApps = 0;
	public static int sOS = 0;
	public static int sFree = 0;

	private static String SP_IS_FIRST_RUN = "isFirstRun";
	private static String SP_IS_ANALYSED = "isAnalysed";
	private static String SP_HAS_CLEANED = "hasCleaned";
	private static String SP_SAVED_INT_ARRAY = "savedIntArray";
	private static String SP_ANALYSED_AT = "analysed_at";

	public static String[] getPreparationArray()
	{
		return new String[] {"Loading", "Indexing.."};
	}

	/**
	 * Inclusive on both ends: (100, 500) gives nextInt(401) + 100, so 100 to 500. int2 below int1
	 * makes nextInt throw.
	 */
	public static int getRandomIntBetween(int int1, int int2)
	{
		return new Random().nextInt(int2 - int1 + 1) + int1;
	}
	public static float getInternalStorageSpace()
	{
		File file = Environment.getDataDirectory();
		StatFs statFs = new StatFs(file.getAbsolutePath());
		// Block count times block size, converted to mebibytes.
		float total = ((float)statFs.getBlockCount() * (float)statFs.getBlockSize()) / (1024 * 1024);

		return total;
	}

	public static float getInternalFreeSpace()
	{
		File file = Environment.getDataDirectory();
		StatFs statFs = new StatFs(file.getAbsolutePath());
		float free = ((float)statFs.getAvailableBlocks() * (float)statFs.getBlockSize()) / (1024 * 1024);

		return free;
	}

	/**
	 * Example: 40% free gives sFree 40, sApps (int)(60 * 0.3) = 18, sMedia (int)(42 * 0.5) = 21,
	 * and sOS takes the remaining 21.
	 */
	public static void calculatePercentages()
	{
		sFree = (int)(getInternalFreeSpace() / getInternalStorageSpace() * 100);
		sApps = (int)((100 - sFree) * 0.3);
		sMedia = (int)((100 - sFree - sApps) * 0.5);
		sOS = 100 - sFree - sApps - sMedia;
	}

	public static boolean getIsFirstRun()
	{
		SharedPreferences mPrefs = cdaApplication.getInstance().getSharedpreferences();
		return mPrefs.getBoolean(SP_IS_FIRST_RUN, true);
	}
	public static void setIsFirstRun(boolean isFirstRun)
	{
		SharedPreferences.Editor editor = cdaApplication.getInstance().getSharedpreferences().edit();
		editor.putBoolean(SP_IS_FIRST_RUN, isFirstRun);
		editor.apply();
	}

	public static boolean getHasCleaned()
	{
		SharedPreferences mPrefs = cdaApplication.getInstance().getSharedpreferences();
		return mPrefs.getBoolean(SP_HAS_CLEANED, false);
	}
	public static void setHasCleaned(boolean hasCleaned)
	{
		SharedPreferences.Editor editor = cdaApplication.getInstance().getSharedpreferences().edit();
		editor.putBoolean(SP_HAS_CLEANED, hasCleaned);
		editor.apply();
	}

	public static boolean getIsAnalysed()
	{
		SharedPreferences mPrefs = cdaApplication.getInstance().getSharedpreferences();
		// With no stored key, the layout counts as already analysed.
		return mPrefs.getBoolean(SP_IS_ANALYSED, true);
	}
	public static void setIsAnalysed(boolean isAnalysed)
	{
		SharedPreferences.Editor editor = cdaApplication.getInstance().getSharedpreferences().edit();
		editor.putBoolean(SP_IS_ANALYSED, isAnalysed);
		editor.apply();
	}

	public static String getAnalysis()
	{
		SharedPreferences mPrefs = cdaApplication.getInstance().getSharedpreferences();
		return mPrefs.getString(SP_SAVED_INT_ARRAY, "empty");
	}
	public static void setAnalysis(String analysis)
	{
		SharedPreferences.Editor editor = cdaApplication.getInstance().getSharedpreferences().edit();
		editor.putString(SP_SAVED_INT_ARRAY, analysis);
		editor.apply();
	}

	public static Long getAnalysedAt()
	{
		SharedPreferences mPrefs = cdaApplication.getInstance().getSharedpreferences();
		// Defaults to now, so with no stored key the elapsed time is zero.
		return mPrefs.getLong(SP_ANALYSED_AT, System.currentTimeMillis());
	}

	public static void setAnalysedAt(Long now)
	{
		SharedPreferences.Editor editor = cdaApplication.getInstance().getSharedpreferences().edit();
		editor.putLong(SP_ANALYSED_AT, now);
		editor.apply();
	}

	public static int getHour()
	{
		return SECONDS * MINUTS * MILLIS;
	}
}
