package com.welsalor.projectloader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import androidx.core.content.FileProvider;

import projectserver.ProjectServer;

/** What the tests and the launcher set up around the app under Robolectric. */
final class Host
{
	/** The example projects' APKs that the build makes. */
	static final File APKS = new File("target/example-apks");

	private Host() {}

	/** Forgets FileProvider's roots, which it keeps in a static, while each test has a files folder of its own. */
	static void forgetFileProviderRoots() throws ReflectiveOperationException
	{
		// The private static field sCache holds roots made for an earlier test's files folder. The
		// lookup throws if the library renames it.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Runs the main looper for a twentieth of a second, its clock going with the real one. */
	static void step() throws InterruptedException
	{
		// idleFor moves the looper's clock 50 ms and the sleep lets 50 ms of real time pass, so
		// network threads and posted delays stay in step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(50);
	}

	/** Runs the main looper until the condition holds, or fails after twenty seconds. */
	static void idleUntil(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			step();
			if (condition.call())
				return;
			// The deadline is checked after the condition, so a condition that holds on the last
			// pass still passes.
			if (System.currentTimeMillis() > end)
				fail("timed out");
		}
	}

	/** Serves a folder whose manifest lists the given external elements, announcing it every half second. */
	static ProjectServer serve(File folder, String externals) throws IOException
	{
		File downloads = new File(folder, "Downloads");
		downloads.mkdirs();
		Files.write(new File(downloads, "externalModules.xml").toPath(),
				("<externalModules>" + externals + "</externalModules>").getBytes(StandardCharsets.UTF_8));
		// Announcing every 500 ms keeps tests from waiting the 3 seconds that main uses.
		return new ProjectServer(folder, "127.0.0.1", 500);
	}

	/** What the screen shows: status, error and the listed projects, of those that are visible. */
	static String screen(MainActivity activity)
	{
		TextView status = activity.findViewById(R.id.txtStatus);
		TextView error = activity.findViewById(R.id.txtError);
		Spinner spinner = activity.findViewById(R.id.spinnerProjects);
		List<String> projects = new ArrayList<>();
		// isShown in the loop condition makes a hidden spinner give an empty list instead of its
		// stale items.
		for (int i = 0; spinner.isShown() && i < spinner.getCount(); i++)
			projects.add(String.valueOf(spinner.getItemAtPosition(i)));
		return "status: " + (status.isShown() ? status.getText() : "") + " | error: "
				+ (error.isShown() ? error.getText() : "") + " | projects: " + projects;
	}
}
