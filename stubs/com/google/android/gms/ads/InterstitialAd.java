/* Stand-in for Google Mobile Ads' interstitial: no ad service and no network; each request is filled, and show() shows nothing. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	private boolean loaded = false;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void loadAd(AdRequest adRequest)
	{
		// Loaded at once here, unlike the real ad, which loads asynchronously.
		loaded = true;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
	}
}
