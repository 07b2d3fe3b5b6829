package com.welsalor.projectloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import packageinstaller.PackageInstaller;

/**
 * Starts the app under Robolectric, outside the test run (README: start.sh): keeps its main looper
 * going for -Dseconds (20 by default), answers the package installer's intents, and prints what the
 * screen shows whenever it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void run() throws Exception
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Long.getLong falls back to 20 when -Dseconds is missing or not a number, so -Dseconds=60
		// runs for a minute.
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 20);
		String shown = "";
		while (System.currentTimeMillis() < end)
		{
			// Each pass runs the looper for 50 ms and sleeps 50 ms, so the app's timers keep pace
			// with the server's announcements.
			Host.step();
			// Without this, install and uninstall intents would stay pending and never complete.
			PackageInstaller.answer(RuntimeEnvironment.getApplication());
			String screen = Host.screen(activity);
			if (!screen.equals(shown))
				System.out.println(shown = screen);
		}
	}
}
