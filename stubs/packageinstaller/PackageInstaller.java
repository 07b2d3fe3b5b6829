/*
 * Stand-in for Android's package installer, which Robolectric does not have. The app hands an APK to
 * the installer by an ACTION_VIEW intent with a content URI, and asks for an uninstall by ACTION_DELETE.
 * answer() takes the next activity intent that the app started and, for those two, does what the
 * installer does: it reads the APK, registers its package and launcher activity in Robolectric's
 * package manager and broadcasts ACTION_PACKAGE_ADDED, or removes the package and broadcasts
 * ACTION_PACKAGE_REMOVED.
 */
package packageinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.shadows.ShadowPackageManager;

public final class PackageInstaller
{
	private PackageInstaller() {}

	/** Answers the next activity intent the app started, when it is the installer's; returns that intent, or null. */
	public static Intent answer(Application application) throws IOException
	{
		Intent intent = shadowOf(application).peekNextStartedActivity();
		if (intent == null)
			return null;
		if (Intent.ACTION_VIEW.equals(intent.getAction())
				&& "application/vnd.android.package-archive".equals(intent.getType()))
		{
			File apk = File.createTempFile("installer", ".apk");
			try (InputStream in = application.getContentResolver().openInputStream(intent.getData()))
			{
				Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// Installs at once, unlike Android's installer, which first asks the user to confirm.
			install(application, apk);
			apk.delete();
		}
		else if (Intent.ACTION_DELETE.equals(intent.getAction()))
		{
			String packageName = intent.getData().getSchemeSpecificPart();
			shadowOf(application.getPackageManager()).removePackage(packageName);
			application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", packageName, null)));
		}
		else
		{
			return null;
		}
		return shadowOf(application).getNextStartedActivity();
	}

	/** Installs an APK file as the installer does once the user agrees. */
	public static void install(Application application, File apk)
	{
		PackageManager packageManager = application.getPackageManager();
		ShadowPackageManager shadow = shadowOf(packageManager);
		PackageInfo info = packageManager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
		// the package goes in without its activities: those added afterwards get intent filters
		ActivityInfo[] activities = info.activities;
		info.activities = null;
		shadow.installPackage(info);
		for (ActivityInfo activity : activities)
		{
			ComponentName component = new ComponentName(info.packageName, activity.name);
			// Every activity gets a launcher filter here. A real install registers only the
			// filters that the APK's manifest declares.
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			shadow.addOrUpdateActivity(activity);
			shadow.addIntentFilterForActivity(component, launcher);
		}
		application.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", info.packageName, null)));
	}
}
