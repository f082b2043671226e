/*
 * Drives MainActivity under Robolectric through its first scan, rescan, clean, quick relaunch and
 * back-press paths, with Launch.run stepping the main looper until the button shows or the
 * activity finishes. Disk sizes come from ShadowStatFs, earlier results from a status.log written
 * through StatusLog before launch, and the cleaned flag and scan time from Utils setters. Each
 * test then checks the toolbar texts seen, the bar colours in activity.one, the saved log and the
 * Utils state. strip turns the bars back into the comma code the log uses, so the screen and the
 * log can be compared as strings.
 */
package com.elleza;

import android.content.pm.IPackageDataObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.elleza.model.StatusLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/* The bar colours of layouts blue, red, green and white, at the index of Utils.BLOCK_MEDIA, _APPS, _OS and _FREE. */
	private static final int[] COLORS = {0, 0xFF33B5E5, 0xFFFF4444, 0xFF99CC00, 0xFFFFFFFF};

	/**
	 * setup() creates, starts and resumes the activity; any later looper steps are left to
	 * Launch.run.
	 */
	private MainActivity launch()
	{
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/* The strip written as the app saves it: each bar's Utils.BLOCK_* and a comma. */
	private String strip(MainActivity activity)
	{
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < activity.one.getChildCount(); i++)
		{
			// Each bar must carry a ColorDrawable background, or the cast fails the test.
			int color = ((ColorDrawable)activity.one.getChildAt(i).getBackground()).getColor();
			// The search starts at 1, so the 0 at index 0 never matches; for example, 0xFF99CC00
			// stops at 3 and appends "3,". A colour not in COLORS runs past the end of the array
			// and throws.
			int block = 1;
			while (COLORS[block] != color)
			{
				block++;
			}
			str.append(block).append(",");
		}
		return str.toString();
	}

	private String savedLog(MainActivity activity)
	{
		// Gives "" when status.log is absent, so a test can compare it with a strip directly.
		return new StatusLog(activity).loadFile(activity);
	}

	@Test
	public void startSplitsTheDataPartitionAndShowsTheBanner() throws InterruptedException
	{
		// registerStats takes path, block count, free blocks and available blocks: 100 blocks, 40
		// of them free. The asserts expect the free share to equal those 40, with the other 60
		// split 18, 21 and 21 among apps, media and OS.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 40);
		MainActivity activity = launch();
		Launch.run(activity);

		assertEquals(40, Utils.sFree);
		assertEquals(18, Utils.sApps);
		assertEquals(21, Utils.sMedia);
		assertEquals(21, Utils.sOS);
		assertEquals(View.VISIBLE, activity.mAdView.getVisibility());
	}

	@Test
	public void firstScanDrawsOneBarPer4PxAndSavesIt() throws InterruptedException
	{
		// No free or available blocks, so the partition is full.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
		MainActivity activity = launch();
		List<String> seen = Launch.run(activity);

		// The subtitle is empty while loading, so the recorded text ends in " / " with nothing
		// after it.
		assertTrue(seen.toString(), seen.containsAll(List.of("Loading / ", "Scanning sector / com.elleza...")));
		assertEquals("Analysis complete / Tap to clean", seen.get(seen.size() - 1));
		assertEquals(View.VISIBLE, activity.btnRun.getVisibility());
		// On Robolectric's default 320dp-wide mdpi screen, 320 px divided by 4 px gives 80 bars.
		assertEquals(80, activity.one.getChildCount());
		String strip = strip(activity);
		// Codes are single digits, so contains("4") finds any free bar.
		assertFalse("a full partition has no free bar", strip.contains("4"));
		assertEquals(strip, savedLog(activity));
		assertEquals(strip, Utils.getAnalysis());
		assertTrue(Utils.getIsAnalysed());
		assertFalse(Utils.getIsFirstRun());
	}

	@Test
	public void laterScanRebuildsTheSavedLogWithFreeBarsForBadEntries() throws InterruptedException
	{
		cdaApplication app = cdaApplication.getInstance();
		// Six entries with no trailing comma and one unreadable "x"; no disk stats are registered
		// here.
		new StatusLog(app).saveFile(app, "2,1,x,3,1,2");
		MainActivity activity = launch();
		Launch.run(activity);

		// The x becomes free (4), and the remaining 80 − 6 = 74 bars are filled as free; the log
		// is written back with a comma after every entry.
		String expected = "2,1,4,3,1,2," + "4,".repeat(74);
		assertEquals(expected, strip(activity));
		assertEquals(expected, savedLog(activity));
	}

	/**
	 * 80dp at mdpi is 80 px, so the strip shrinks to 80 / 4 = 20 bars.
	 */
	@Test
	@Config(qualifiers = "w80dp")
	public void cleanOrdersTheBarsAndTheLogThenTheButtonCloses() throws Exception
	{
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 50);
		MainActivity activity = launch();
		Launch.run(activity);
		// The title switches at once, before any looper step runs.
		activity.btnRun.performClick();
		assertEquals("Please wait", activity.toolbar.getTitle().toString());
		activity.onBackPressed();
		assertEquals("Cleaning is still running", ShadowToast.getTextOfLatestToast());
		// Launch.run stops only when btnRun is visible again, so this run lasts through the whole
		// clean and its last text is the final one.
		List<String> seen = Launch.run(activity);

		assertTrue(seen.toString(), seen.stream().anyMatch(text -> text.startsWith("Arranging / com.elleza")));
		assertEquals("Congratulations / Storage cleaned", seen.get(seen.size() - 1));
		String strip = strip(activity);
		// Ordered strip: apps (2), then media (1), OS (3) and free (4), any group possibly empty.
		assertTrue(strip, strip.matches("(2,)*(1,)*(3,)*(4,)*"));
		assertEquals(20, activity.one.getChildCount());
		assertEquals(strip, savedLog(activity));
		assertEquals(strip, Utils.getAnalysis());
		assertTrue(Utils.getHasCleaned());
		Field interstitialShown = MainActivity.class.getDeclaredField("interstitialShown");
		interstitialShown.setAccessible(true);
		assertTrue(interstitialShown.getBoolean(activity));
		assertFalse(activity.isFinishing());

		// With the clean done, the same button now closes the activity.
		activity.btnRun.performClick();
		assertTrue(activity.isFinishing());
	}

	/* A device that keeps CLEAR_APP_CACHE to system apps. */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class CacheDeniedPackageManager extends ShadowApplicationPackageManager
	{
		@Implementation
		protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer)
		{
			// Every call fails, as on a device that grants CLEAR_APP_CACHE only to system apps.
			throw new SecurityException("Neither user nor current process has android.permission.CLEAR_APP_CACHE.");
		}
	}

	@Test
	@Config(shadows = CacheDeniedPackageManager.class)
	public void cleanThatCannotEmptyTheCachesSaysSoAndIsNotStored() throws InterruptedException
	{
		MainActivity activity = launch();
		Launch.run(activity);
		activity.btnRun.performClick();
		List<String> seen = Launch.run(activity);

		assertEquals("Cleaning failed / The caches could not be emptied", seen.get(seen.size() - 1));
		assertFalse(Utils.getHasCleaned());
	}

	@Test
	public void cleanOlderThan5HoursIsScannedAgainFromTheSwappedLog() throws InterruptedException
	{
		cdaApplication app = cdaApplication.getInstance();
		// Ten entries ending in a comma, marked cleaned, with the scan dated 6 hours back.
		new StatusLog(app).saveFile(app, "2,1,3,3,1,2,2,1,3,1,");
		Utils.setHasCleaned(true);
		Utils.setAnalysedAt(System.currentTimeMillis() - 6L * Utils.getHour());
		MainActivity activity = launch();
		Launch.run(activity);

		assertEquals(View.VISIBLE, activity.btnRun.getVisibility());
		char[] expected = ("2,1,3,3,1,2,2,1,3,1," + "4,".repeat(70)).toCharArray();
		char[] strip = strip(activity).toCharArray();
		// Sorting both char arrays compares only the count of each code and of commas, since the
		// rescan may reorder bars; 10 logged entries plus 70 free give 80.
		Arrays.sort(expected);
		Arrays.sort(strip);
		assertArrayEquals(expected, strip);
	}

	@Test
	public void launchSoonAfterACleanSaysCleanAndCloses() throws InterruptedException
	{
		Utils.setHasCleaned(true);
		// At about 5 hours back the clean is still treated as recent, while the 6-hour test above
		// rescans.
		Utils.setAnalysedAt(System.currentTimeMillis() - 5L * Utils.getHour());
		MainActivity activity = launch();
		List<String> seen = Launch.run(activity);

		assertTrue(seen.toString(), seen.contains("Clean / No action required"));
		assertEquals("Great, you are clean!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// No bars are drawn when the app closes straight away.
		assertEquals(0, activity.one.getChildCount());
	}

	@Test
	public void backTwiceWithin3SecondsCloses() throws InterruptedException
	{
		MainActivity activity = launch();
		Launch.run(activity);
		activity.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		// Idling 3 s of looper time lets the first press lapse, so the next press only warns again
		// and a third press right after it closes the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
