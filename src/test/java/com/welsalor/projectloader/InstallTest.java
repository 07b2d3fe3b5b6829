/*
 * Installs, updates, uninstalls and launches projects through MainActivity's buttons. Each test
 * writes zips named by hash into the temporary folder's Downloads, serves a manifest built from
 * the ALPHA and BETA templates, and waits in start() until the list shows. After a click it calls
 * PackageInstaller.answer inside idleUntil, which plays the system installer for the intent the
 * app started. It then checks the views and the rows kept in ExternalProjectSqlHelper.
 * installAlpha sets up an earlier install without the UI.
 */
package com.welsalor.projectloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.welsalor.lib.upman.ExternalProject;
import com.welsalor.lib.upman.ExternalProjectSqlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import packageinstaller.PackageInstaller;
import projectserver.ProjectServer;

/** Install, update, uninstall and launch, through the buttons, the project server and the package installer. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest
{
	/**
	 * The %s is the hash, and the app downloads <hash>.zip from Downloads:
	 * missingZipFailsTheDownload gets a download error without it, while
	 * zipWithoutApkFailsTheInstall gets past the download with a1.zip.
	 */
	private static final String ALPHA = "<external name='alpha' description='Alpha' hash='%s'/>";
	private static final String BETA = "<external name='beta' description='Beta' hash='%s'/>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application application;
	private ExternalProjectSqlHelper database;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception
	{
		// Each test's temporary folder differs, so roots cached statically by an earlier test
		// would point at a folder that is gone.
		Host.forgetFileProviderRoots();
		application = RuntimeEnvironment.getApplication();
		// The helper opens the same Application's database the activity writes to, so the tests
		// read back the rows the app saved.
		database = new ExternalProjectSqlHelper(application);
	}

	@Test
	public void installSavesTheProjectAndOffersUninstallAndLaunch() throws Exception
	{
		copyZip("alpha", "a1");
		copyZip("beta", "b1");
		try (ProjectServer server = Host.serve(folder.getRoot(), String.format(ALPHA, "a1") + String.format(BETA, "b1")))
		{
			// Both projects are listed, and the test installs whichever one the spinner has
			// selected.
			start(2);
			Host.idleUntil(() -> !shown(R.id.btnLaunch));
			Spinner spinner = activity.findViewById(R.id.spinnerProjects);
			// Lower-casing the shown description, say "Alpha", gives "alpha", the name and package
			// suffix the saved row must carry.
			String chosen = spinner.getSelectedItem().toString().toLowerCase();

			click(R.id.btnInstall);
			// answer gives null until the app, after downloading and unzipping, has started the
			// installer's intent; then it installs the APK and broadcasts ACTION_PACKAGE_ADDED.
			Host.idleUntil(() -> PackageInstaller.answer(application) != null);
			waitForStatus(R.string.status_success);
			// Once the installed hash equals the manifest's, no install or update is offered.
			Host.idleUntil(() -> !shown(R.id.btnInstall));

			ExternalProject[] saved = database.GetInstalledProjects();
			assertEquals(1, saved.length);
			assertEquals(chosen, saved[0].Name);
			assertEquals("org.example." + chosen, saved[0].PackageName);
			assertTrue(shown(R.id.btnUninstall) && shown(R.id.btnLaunch));
			// the APK went to the installer from the app's own files, not from shared storage
			assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list().length);
		}
	}

	@Test
	public void updateOfAChangedProjectSavesItsNewHash() throws Exception
	{
		// Installed as "old" while the server offers "new", so the install button must read as
		// Update.
		installAlpha("old");
		copyZip("alpha", "new");
		try (ProjectServer server = Host.serve(folder.getRoot(), String.format(ALPHA, "new")))
		{
			start(1);
			Button install = activity.findViewById(R.id.btnInstall);
			Host.idleUntil(() -> shown(R.id.btnInstall) && install.getText().toString().equals(activity.getString(R.string.btn_update)));

			click(R.id.btnInstall);
			Host.idleUntil(() -> PackageInstaller.answer(application) != null);
			waitForStatus(R.string.status_success);

			// The saved hash moves from "old" to "new" only after the installer has answered.
			assertEquals("new", database.GetInstalledProjects()[0].InstalledHash);
			Host.idleUntil(() -> !shown(R.id.btnInstall));
		}
	}

	@Test
	public void uninstallDeletesTheProject() throws Exception
	{
		// Installed with the very hash the manifest offers, so only uninstall and launch are
		// shown.
		installAlpha("a1");
		try (ProjectServer server = Host.serve(folder.getRoot(), String.format(ALPHA, "a1")))
		{
			start(1);
			Host.idleUntil(() -> !shown(R.id.btnInstall));

			click(R.id.btnUninstall);
			// answer takes the ACTION_DELETE intent, removes the package and broadcasts
			// ACTION_PACKAGE_REMOVED, which the app answers by deleting the row.
			Host.idleUntil(() -> PackageInstaller.answer(application) != null);
			Host.idleUntil(() -> shown(R.id.btnInstall) && !shown(R.id.btnUninstall));

			assertEquals(activity.getString(R.string.btn_install), ((Button) activity.findViewById(R.id.btnInstall)).getText().toString());
			// With no rows left, GetInstalledProjects gives null, not an empty array.
			assertNull(database.GetInstalledProjects());
		}
	}

	@Test
	public void cancelledUninstallKeepsTheProject() throws Exception
	{
		installAlpha("a1");
		try (ProjectServer server = Host.serve(folder.getRoot(), String.format(ALPHA, "a1")))
		{
			start(1);
			Host.idleUntil(() -> !shown(R.id.btnInstall));

			click(R.id.btnUninstall);
			// Instead of answering, the uninstall intent is handed back as RESULT_CANCELED, as
			// when the user backs out of the dialog.
			shadowOf(activity).receiveResult(shadowOf(application).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
			Host.idleUntil(() -> shown(R.id.btnUninstall) && shown(R.id.btnLaunch));

			// After the cancel, no receiver for alpha's removal may remain registered.
			assertFalse(shadowOf(application).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.alpha"))));
			assertEquals(1, database.GetInstalledProjects().length);
		}
	}

	@Test
	public void installGoingOnAfterTheScreenClosedIsSaved() throws Exception
	{
		copyZip("alpha", "a1");
		try (ProjectServer server = Host.serve(folder.getRoot(), String.format(ALPHA, "a1")))
		{
			start(1);
			Host.idleUntil(() -> !shown(R.id.btnLaunch));
			click(R.id.btnInstall);
			// The screen is torn down while the download runs; the test checks that the row is
			// still saved once the installer answers.
			controller.pause().stop().destroy();

			Host.idleUntil(() -> PackageInstaller.answer(application) != null);
			// One more turn of the main looper handles what answer posted, such as the
			// ACTION_PACKAGE_ADDED broadcast.
			Host.step();

			assertEquals("a1", database.GetInstalledProjects()[0].InstalledHash);
		}
	}

	@Test
	public void launchStartsThePackagesLaunchIntent() throws Exception
	{
		installAlpha("a1");
		try (ProjectServer server = Host.serve(folder.getRoot(), String.format(ALPHA, "a1")))
		{
			start(1);
			Host.idleUntil(() -> !shown(R.id.btnInstall));

			click(R.id.btnLaunch);

			// The intent matches the ACTION_MAIN and CATEGORY_LAUNCHER filter that
			// PackageInstaller.install registered for alpha's activity.
			Intent launched = shadowOf(application).getNextStartedActivity();
			assertEquals(Intent.ACTION_MAIN, launched.getAction());
			assertEquals("org.example.alpha", launched.getComponent().getPackageName());

			// without a launcher activity there is nothing to launch
			shadowOf(application.getPackageManager()).clearIntentFilterForActivity(launched.getComponent());
			// Earlier started activities are dropped, so the null below reflects only the second
			// click.
			shadowOf(application).clearNextStartedActivities();
			click(R.id.btnLaunch);
			assertNull(shadowOf(application).getNextStartedActivity());
		}
	}

	@Test
	public void missingZipFailsTheDownload() throws Exception
	{
		// No zip is written, so the server answers the download with 404.
		try (ProjectServer server = Host.serve(folder.getRoot(), String.format(ALPHA, "a1")))
		{
			start(1);
			Host.idleUntil(() -> !shown(R.id.btnLaunch));
			click(R.id.btnInstall);
			waitForError(R.string.error_download_failed);
		}
	}

	@Test
	public void zipWithoutApkFailsTheInstall() throws Exception
	{
		File downloads = new File(folder.getRoot(), "Downloads");
		downloads.mkdirs();
		// A zip under the right hash but holding only a text file, so the failure comes at the
		// install step, not the download.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(downloads, "a1.zip"))))
		{
			zip.putNextEntry(new ZipEntry("readme.txt"));
			zip.write("no APK here".getBytes());
		}
		try (ProjectServer server = Host.serve(folder.getRoot(), String.format(ALPHA, "a1")))
		{
			start(1);
			Host.idleUntil(() -> !shown(R.id.btnLaunch));
			click(R.id.btnInstall);
			waitForError(R.string.error_install_failed);
		}
	}

	private void start(int projects) throws Exception
	{
		// The controller is kept so tests can drive the lifecycle later, as
		// installGoingOnAfterTheScreenClosedIsSaved destroys the screen.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Spinner spinner = activity.findViewById(R.id.spinnerProjects);
		// Both are awaited, since the count alone may be reached before the spinner is made
		// visible.
		Host.idleUntil(() -> spinner.getCount() == projects && spinner.getVisibility() == View.VISIBLE);
	}

	private boolean shown(int view)
	{
		// Only VISIBLE counts; GONE and INVISIBLE both read as hidden.
		return activity.findViewById(view).getVisibility() == View.VISIBLE;
	}

	private void click(int button)
	{
		activity.findViewById(button).performClick();
	}

	private void waitForStatus(int text) throws Exception
	{
		TextView status = activity.findViewById(R.id.txtStatus);
		// Status is set from background work, so the test waits for both visibility and the
		// resource's exact text.
		Host.idleUntil(() -> status.getVisibility() == View.VISIBLE && status.getText().toString().equals(activity.getString(text)));
	}

	private void waitForError(int text) throws Exception
	{
		TextView error = activity.findViewById(R.id.txtError);
		Host.idleUntil(() -> error.getVisibility() == View.VISIBLE && error.getText().toString().equals(activity.getString(text)));
	}

	/** Copies the example's APK of a project into a zip named by the given hash. */
	private void copyZip(String name, String hash) throws Exception
	{
		File downloads = new File(folder.getRoot(), "Downloads");
		downloads.mkdirs();
		// The zip sits in the folder the server serves, under Downloads like the manifest.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(downloads, hash + ".zip"))))
		{
			zip.putNextEntry(new ZipEntry(name + ".apk"));
			zip.write(Files.readAllBytes(new File(Host.APKS, name + ".apk").toPath()));
		}
	}

	/** Alpha as an earlier install left it: its package installed and its row saved with the hash. */
	private void installAlpha(String hash)
	{
		// The package goes straight into Robolectric's package manager with no intent, so the app
		// finds it present at start and keeps the row (MainActivityTest shows that rows without a
		// package are dropped).
		PackageInstaller.install(application, new File(Host.APKS, "alpha.apk"));
		ExternalProject project = new ExternalProject();
		project.Name = "alpha";
		project.Description = "Alpha";
		project.PackageName = "org.example.alpha";
		project.NewHash = hash;
		database.SaveProject(project);
	}
}
