package com.elleza;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/* The host's part: launches MainActivity as the launcher does, lets the scan run and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void launch() throws InterruptedException
	{
		// setup() takes the activity through create, start and resume to visible, as a real launch
		// does.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		run(activity);
		System.out.println("title: " + activity.toolbar.getTitle());
		System.out.println("subtitle: " + activity.toolbar.getSubtitle());
		System.out.println("bars: " + activity.one.getChildCount());
		System.out.println("button shown: " + (activity.btnRun.getVisibility() == View.VISIBLE));
		System.out.println("closed: " + activity.isFinishing());
	}

	/* Runs the main looper, 100 ms of the app's time a step, until the running task shows the button or the app closes itself, 3000 steps at most; returns the toolbar texts seen. */
	static List<String> run(MainActivity activity) throws InterruptedException
	{
		List<String> seen = new ArrayList<>();
		for (int step = 0; step < 3000 && activity.btnRun.getVisibility() != View.VISIBLE && !activity.isFinishing(); step++)
		{
			// Advances only the looper's clock; nothing runs unless it is due by then.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			String text = activity.toolbar.getTitle() + " / " + activity.toolbar.getSubtitle();
			// Only changes are recorded, so a text held for many steps appears once.
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text))
			{
				seen.add(text);
			}
			// Gives other threads real time between steps, since idleFor does not wait.
			Thread.sleep(20);
		}
		return seen;
	}
}
