/*
 * Runs a one-screen storage scan-and-clean display. A background analysis task builds a row of
 * colored bars, one per four pixels of screen width, and posts each bar to the main-thread
 * handler, which inflates it. Bar colors come from random draws weighted by the Utils percentages,
 * or from the saved comma-separated log after random swaps. A cleaning task asks the package
 * manager to free cache, reorders the bars by color and posts each swap for animation. Both tasks
 * replace the shared allBlockItems list, and preferences decide at start whether to scan or just
 * report and finish.
 */
package com.elleza;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elleza.model.Block;
import com.elleza.model.DataStore;
import com.elleza.model.StatusLog;
import com.gc.materialdesign.views.ButtonFloat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class MainActivity extends ActionBarActivity
{
	public static final int DEBUG_MAX = 20;
	public static final int DEBUG_MIN = 4;
	public static final int REAL_MULTIPLY = 25;

	cdaApplication application;
	/**
	 * Set in onCreate when a clean is due. It makes the run button start cleaning instead of
	 * finishing, and is cleared once cleaning ends.
	 */
	private boolean shouldClean = false;
	Toolbar toolbar;
	ButtonFloat btnRun;
	LinearLayout one;
	AdView mAdView;

	private int numberOfBlocks;
	private StatusLog storageLog;
	private PackageManager packageManager;
	private List<PackageInfo> allPackages = null;
	private List<PackageInfo> userPackages = new ArrayList<>();
	private ArrayList<Block> allBlockItems = new ArrayList<>();
	private StorageAnalysisTask storageAnalysisTask;
	private StartCleaningTask startCleaningTask;
	private CachePackageDataObserver cachePackageDataObserver;
	private InterstitialAd interstitial;

	/**
	 * Width in pixels of each bar. onCreate divides the screen width by it, so a 1080-pixel-wide
	 * display gives 270 blocks.
	 */
	private int width_bar = 4;
	/**
	 * The first back press sets this, and a delayed runnable resets it 3 seconds later. A second
	 * press while it is set finishes the activity.
	 */
	private Boolean exit = false;
	private Boolean isCleaning = false;
	/**
	 * Once true, runShowInterstitial stops reposting itself.
	 */
	private boolean interstitialShown = false;

	/**
	 * Built during activity construction on the main thread, so messages sent from the tasks'
	 * background threads are handled where views may be changed.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case M_ADD_GENERAL_STRING:
				setActionBarText((String)msg.obj, "");
				break;
			case M_ADD_BLOCK_ITEM:
				Block bi = (Block)msg.obj;
				setActionBarText(getResources().getString(R.string.scan_sector), string10(bi.getMessage()));
				addStorageBlockItem(bi);
				break;
			case M_SORT_STORAGE_BLOCK:
				// arg1 and arg2 are the two positions just swapped in allBlockItems. The title
				// shows up to ten characters of each block's message.
				setActionBarText(getResources().getString(R.string.arranging), string10(allBlockItems.get(msg.arg1).getMessage()) + ".." + string10(allBlockItems.get(msg.arg2).getMessage()));
				updateLayout(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	/**
	 * Always appends an ellipsis, even to short input: "abc" gives "abc...".
	 */
	private String string10(String string)
	{
		return string.substring(0, Math.min(string.length(), 10)) + "...";
	}

	private final int M_ADD_GENERAL_STRING = 1;
	private final int M_ADD_BLOCK_ITEM = 2;
	private final int M_SORT_STORAGE_BLOCK = 3;
	/**
	 * Takes a speed factor that scales every pause. It either invents a random layout or replays
	 * the saved one, and posts one M_ADD_BLOCK_ITEM message per block.
	 */
	private class StorageAnalysisTask extends AsyncTask <String, Void, Boolean>
	{
		private int _duration;
		private String[] preparationArray = Utils.getPreparationArray();

		public StorageAnalysisTask(int duration)
		{
			_duration = duration;
		}
		@Override
		protected void onPreExecute()
		{
		}
		@Override
		protected Boolean doInBackground(String... params)
		{
			// Reads what DataStore already holds, and re-reads it at the end once the new blocks
			// are added.
			allBlockItems = DataStore.getAllBlocks();
			String afterDelete = storageLog.loadFile(MainActivity.this);

			// A fresh random scan happens only when the analysed flag is false and the saved log
			// has fewer than 10 characters. Otherwise the saved layout is replayed.
			if (!Utils.getIsAnalysed() && afterDelete.length() < 10)
			{
				for (int j = 0; j < preparationArray.length; j++)
				{
					try
					{
						// With duration 6, each preparation string appears after 600 ms.
						Thread.sleep(_duration * 100);
						Message msg = mHandler.obtainMessage(M_ADD_GENERAL_STRING);
						msg.arg1 = j;
						msg.obj = preparationArray[j];
						mHandler.sendMessage(msg);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				StringBuilder str = new StringBuilder();

				for (int j = 0; j < numberOfBlocks; j++)
				{
					// With duration 6 this pauses 6 to 30 ms inclusive per block.
					sleeping(_duration, _duration * 5);

					Random r = new Random();
					// Yields 1 to 101. With sFree 40, sApps 18 and sMedia 21: below 40 is free, 40
					// to 57 apps, 58 to 78 media, and 79 or more OS.
					int percent = r.nextInt(101) + 1;
					int value ;
					if (percent < Utils.sFree)
					{
						value = Utils.BLOCK_FREE;
					}
					else if (percent < Utils.sFree + Utils.sApps)
					{
						value = Utils.BLOCK_APPS;
					}
					else if (percent < Utils.sFree + Utils.sApps + Utils.sMedia)
					{
						value = Utils.BLOCK_MEDIA;
					}
					else
					{
						value = Utils.BLOCK_OS;
					}
					// The block is tagged with a random user package name. userPackages must not
					// be empty, or nextInt(0) throws IllegalArgumentException.
					Block bi = new Block(value, userPackages.get(r.nextInt(userPackages.size())).packageName);

					Message msg = mHandler.obtainMessage(M_ADD_BLOCK_ITEM);
					msg.obj = bi;
					msg.arg1 = j;
					mHandler.sendMessage(msg);

					DataStore.addBlockItem(bi);
					str.append(value).append(",");
				}
				// The same comma-terminated list, such as "4,2,1,", goes to the preference and to
				// the log file.
				Utils.setAnalysis(str.toString());
				Utils.setIsAnalysed(true);
				storageLog.saveFile(MainActivity.this, str.toString());
			}
			else
			{
				StringTokenizer st = new StringTokenizer(afterDelete, ",");

				int[] blockItems = new int[numberOfBlocks];

				for (int i = 0; i < numberOfBlocks; i++)
				{
					try
					{
						// Missing or non-numeric tokens become free blocks, for example when the
						// saved list is shorter than the current block count.
						blockItems[i] = Integer.parseInt(st.nextToken());
					}
					catch (Exception e)
					{
						blockItems[i] = Utils.BLOCK_FREE;
					}
				}
				Random generator = new Random();
				// One random pair swap per elapsed period, capped at numberOfBlocks. If fromPos
				// equals toPos, that step changes nothing.
				for (int i = 0; i < getLastAnalysisHours(); i++)
				{
					int fromPos = generator.nextInt(numberOfBlocks);
					int toPos = generator.nextInt(numberOfBlocks);

					int from = blockItems[fromPos];
					int to = blockItems[toPos];
					blockItems[fromPos] = to;
					blockItems[toPos] = from;
				}

				StringBuilder str = new StringBuilder();

				for (int i = 0; i < numberOfBlocks; i++)
				{
					int color ;
					try
					{
						sleeping(_duration, _duration * 6);
						color = blockItems[i];
					}
					catch (Exception e)
					{
						sleeping(_duration, _duration * 2);
						color = Utils.BLOCK_FREE;
					}
					Random r = new Random();
					Block bi = new Block(color, userPackages.get(r.nextInt(userPackages.size())).packageName);
					DataStore.addBlockItem(bi);

					Message msg = mHandler.obtainMessage(M_ADD_BLOCK_ITEM);
					msg.obj = bi;
					msg.arg1 = i;
					mHandler.sendMessage(msg);
					str.append(color).append(",");
					// Preference and log are rewritten after every block, so an interrupted replay
					// leaves a saved prefix.
					Utils.setAnalysis(str.toString());
					storageLog.saveFile(MainActivity.this, str.toString());

				}
			}
			allBlockItems = DataStore.getAllBlocks();
			return null;
		}
		@Override
		protected void onPostExecute(Boolean result)
		{
			// getLastAnalysisHours measures from this timestamp on the next start.
			Utils.setAnalysedAt(System.currentTimeMillis());

			// StartAnalysis is called with 6, so this branch restores the run button after the
			// scan.
			if (_duration > 5)
			{
				setActionBarText(getResources().getString(R.string.complete), getResources().getString(R.string.start_scan));
				btnRun.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Frees cache, then sorts the blocks by color in place and posts each swap, so the handler can
	 * move the matching bar views.
	 */
	private class StartCleaningTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			setActionBarText(getResources().getString(R.string.wait), getResources().getString(R.string.empty));
			// While true, onBackPressed refuses to leave.
			isCleaning = true;
		}
		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean cleared = clearCache();
			allBlockItems = DataStore.getAllBlocks();

			// Positions are filled left to right with every app block, then media, then OS. Once
			// none of those remain, each further position is recorded as free without moving
			// anything.
			int color = Utils.BLOCK_APPS;

			int size = allBlockItems.size();
			boolean done = false;
			StringBuilder str = new StringBuilder();
			for (int j = 0; j < numberOfBlocks; j++)
			{
				Block bi = allBlockItems.get(j);
				int i = j;
				// Scans from j for a block of the current color. A match is swapped into j and the
				// swap is posted for animation.
				while (i < numberOfBlocks)
				{
					if (color == Utils.BLOCK_FREE)
					{
						str.append(color).append(",");
						break;
					}
					if (allBlockItems.get(i).getColor() == color)
					{
						sleeping(100, 500);
						allBlockItems.set(j, allBlockItems.get(i));
						allBlockItems.set(i, bi);

						sendMessage(i, j);
						str.append(color).append(",");
						break;
					}
					// Reaching the last index without a match advances the color one step: apps to
					// media, media to OS, OS to free. The if order allows one step per pass, and i
					// = j - 1 followed by i++ restarts the scan at j. For example, if no apps
					// remain at j = 5, the color becomes media and scanning resumes at 5.
					if (i == size - 1 && !done)
					{
						if (color == Utils.BLOCK_OS)
						{
							done = true;
							color = Utils.BLOCK_FREE;
						}
						if (color == Utils.BLOCK_MEDIA)
						{
							color = Utils.BLOCK_OS;
						}
						if (color == Utils.BLOCK_APPS)
						{
							color = Utils.BLOCK_MEDIA;
						}
						i = j - 1;
					}
					i++;
				}
			}
			// Saves the colors in sorted order; the next analysis replays and shuffles this list.
			Utils.setAnalysis(str.toString());
			storageLog.saveFile(MainActivity.this, str.toString());
			// True only means the reflective call did not throw.
			return cleared;
		}
		private void sendMessage(int from, int to)
		{
			Message msg = mHandler.obtainMessage(M_SORT_STORAGE_BLOCK);
			msg.arg1 = from;
			msg.arg2 = to;
			mHandler.sendMessage(msg);
		}
		@Override
		protected void onPostExecute(Boolean cleared)
		{
			shouldClean = false;
			if (cleared)
			{
				setActionBarText(getResources().getString(R.string.congratulations), getResources().getString(R.string.success));
				Utils.setHasCleaned(true);
			}
			else
			{
				setActionBarText(getResources().getString(R.string.failed), getResources().getString(R.string.not_emptied));
			}
			// The next start that finds a clean due will then reset the analysed flag and force a
			// fresh random scan.
			Utils.setIsFirstRun(true);
			// shouldClean is now false, so the next tap on this button finishes the activity.
			btnRun.setDrawableIcon(getResources().getDrawable(R.drawable.ic_action_back));
			btnRun.setContentDescription(getResources().getString(R.string.close));
			btnRun.setVisibility(View.VISIBLE);
			isCleaning = false;
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.btnRun:
				if (shouldClean)
				{
					startCleaningTask = new StartCleaningTask();
					startCleaningTask.execute();
					btnRun.setVisibility(View.INVISIBLE);
					// Interstitial polling begins 7 seconds after cleaning starts.
					mHandler.postDelayed(runShowInterstitial, 7000);
				}
				else
				{
					finish();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		one = (LinearLayout)findViewById(R.id.one);
		btnRun = (ButtonFloat)findViewById(R.id.btnRun);
		mAdView = (AdView)findViewById(R.id.adView);

		application = (cdaApplication)getApplicationContext();
		application.init();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int width = displaymetrics.widthPixels;

		// Number of bars that fit across the screen; it bounds every block loop and the swap
		// count.
		numberOfBlocks = width / width_bar;

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		mAdView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();
				// The banner is made visible only once an ad has loaded.
				mAdView.setVisibility(View.VISIBLE);
			}
		});

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getResources().getString(R.string.interstitial));
		adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);

		btnRun.setDrawableIcon(getResources().getDrawable(R.drawable.ic_action_play_over_video));
		btnRun.setContentDescription(getResources().getString(R.string.clean));
		storageLog = new StatusLog(this);

		// Must run before the analysis task, which reads these percentages to weight colors.
		Utils.calculatePercentages();
		DataStore.init();

		btnRun.setOnClickListener(onClickListener);

		// A clean is due when more than 5 periods have passed since the last analysis, or when no
		// clean has succeeded yet. A missing timestamp counts as zero elapsed.
		if (getLastAnalysisHours() > 5 || !Utils.getHasCleaned())
		{
			if (Utils.getIsFirstRun())
			{
				Utils.setIsAnalysed(false);
				Utils.setIsFirstRun(false);
			}
			shouldClean = true;
		}

		// Nothing to clean: the message shows after 1.5 s and the activity finishes 3 s after
		// that.
		if (!shouldClean)
		{
			Runnable run = new Runnable()
			{
				@Override
				public void run()
				{
					setActionBarText(getResources().getString(R.string.clean), getResources().getString(R.string.no_action_required));
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(MainActivity.this, "Great, you are clean!", Toast.LENGTH_SHORT).show();
							finish();
						}
					}, 3000);
				}
			};
			mHandler.postDelayed(run, 1500);
		}
		else
		{
			// The only path that starts the analysis task.
			packageManager = getPackageManager();
			getUserPackages();
		}
	}
	/**
	 * Keeps installed packages without the system flag whose label is non-empty, then starts the
	 * scan at speed 6.
	 */
	private void getUserPackages()
	{
		allPackages = packageManager.getInstalledPackages(0);
		for (PackageInfo packageInfo : allPackages)
		{
			if (!isSystemPackage(packageInfo))
			{
				if (packageInfo.applicationInfo.loadLabel(packageManager).length() > 0)
				{
					userPackages.add(packageInfo);
				}
			}
		}
		StartAnalysis(6);
	}

	private void setActionBarText(String title, String subtitle)
	{
		toolbar.setTitle(title);
		toolbar.setSubtitle(subtitle);
	}

	private boolean isSystemPackage(PackageInfo pi)
	{
		return ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	/**
	 * Elapsed time divided by Utils.getHour() (1,800,000 ms), capped at numberOfBlocks. For
	 * example, 4 hours elapsed gives 8.
	 */
	private int getLastAnalysisHours()
	{
		long time_since_last_analysis = System.currentTimeMillis() - Utils.getAnalysedAt();
		int lastAnalysisHours = (int)(time_since_last_analysis / Utils.getHour());

		if (lastAnalysisHours > numberOfBlocks)
		{
			lastAnalysisHours = numberOfBlocks;
		}
		return lastAnalysisHours;
	}

	public void StartAnalysis(int speed)
	{
		storageAnalysisTask = new StorageAnalysisTask(speed);
		storageAnalysisTask.execute();
	}

	/**
	 * Sleeps a random time between min and max inclusive; an interrupt only prints the trace.
	 */
	private void sleeping(int min, int max)
	{
		try
		{
			Thread.sleep(Utils.getRandomIntBetween(min, max));
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	private void addStorageBlockItem(Block bi)
	{
		drawOverview(bi.getColor());
	}
	/**
	 * Swaps the bar views at two positions: vFrom moves to index to, then vTo is reinserted at
	 * from. If that index is no longer valid, vTo is appended at the end instead.
	 */
	private void updateLayout(int from, int to)
	{
		View vFrom = one.getChildAt(from);
		View vTo = one.getChildAt(to);
		Animation blink = AnimationUtils.loadAnimation(this, R.anim.blink);
		vTo.setAnimation(blink);
		vFrom.setAnimation(blink);
		one.removeView(vFrom);
		one.addView(vFrom, to);
		one.removeView(vTo);
		try
		{
			one.addView(vTo, from);
		}
		catch (Exception e)
		{
			one.addView(vTo);
		}
		one.invalidate();
	}

	/**
	 * Appends one bar, width_bar pixels wide and full height, with a fade-in. Bars therefore
	 * appear in the order blocks are posted.
	 */
	public void drawOverview(int color)
	{
		LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);

		View view = null;
		int res = 0;

		if (color == Utils.BLOCK_OS)
		{
			res = R.layout.green;
		}
		else if (color == Utils.BLOCK_MEDIA)
		{
			res = R.layout.blue;
		}
		else if (color == Utils.BLOCK_APPS)
		{
			res = R.layout.red;
		}
		else if (color == Utils.BLOCK_FREE)
		{
			res = R.layout.white;
		}

		view = inflater.inflate(res, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(width_bar, LinearLayout.LayoutParams.MATCH_PARENT));
		Animation fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		view.setAnimation(fade_in);
		one.addView(view);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Passed to freeStorageAndNotify; it ignores the completion result.
	 */
	private class CachePackageDataObserver extends IPackageDataObserver.Stub
	{
		@Override
		public void onRemoveCompleted(String packageName, boolean succeeded)
		{
			/* Unused */
		}
	}
	/**
	 * Calls PackageManager.freeStorageAndNotify(long, IPackageDataObserver) by reflection, asking
	 * for Long.MAX_VALUE bytes so the system frees as much cache as it can. It returns true once
	 * the call is made without an exception, without waiting for the observer's callback.
	 */
	private final boolean clearCache()
	{
		if (cachePackageDataObserver == null)
		{
			cachePackageDataObserver = new CachePackageDataObserver();
		}
		@SuppressWarnings("rawtypes")
		Class[] classes = new Class[2];
		classes[0] = Long.TYPE;
		classes[1] = IPackageDataObserver.class;
		try
		{
			@SuppressWarnings("unchecked")
			Method freeStorageAndNotify = packageManager.getClass().getMethod("freeStorageAndNotify", classes);
			freeStorageAndNotify.invoke(packageManager, Long.MAX_VALUE, cachePackageDataObserver);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Blocked while cleaning runs. Otherwise it takes two presses within 3 seconds to finish.
	 */
	@Override
	public void onBackPressed()
	{
		if (isCleaning)
		{
			Toast.makeText(this, getResources().getString(R.string.running), Toast.LENGTH_SHORT).show();
		}
		else
		{
			if (exit)
			{
				finish();
			}
			else
			{
				Toast.makeText(this, getResources().getString(R.string.back_button), Toast.LENGTH_SHORT).show();
				exit = true;
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						exit = false;
					}
				}, 3 * Utils.MILLIS);
			}
		}
	}
	/**
	 * Reposts itself every second until an interstitial is shown; if none ever loads, it keeps
	 * polling.
	 */
	private Runnable runShowInterstitial = new Runnable()
	{
		@Override
		public void run()
		{

			if (!interstitialShown)
			{
				displayInterstitial();
				mHandler.postDelayed(runShowInterstitial, Utils.MILLIS);
			}
		}
	};
	public void displayInterstitial()
	{
		if (interstitial.isLoaded())
		{
			interstitial.show();
			interstitialShown = true;
		}
	}
}
