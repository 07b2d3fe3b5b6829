/*
 * Checks what MainActivity does on start and across a rotation. The first test reads the views and
 * the permission request right after setup. The second saves two rows, registers only one package,
 * and checks that start keeps only that row. The third serves an empty manifest, waits for the
 * no-projects status, recreates the activity, and checks that the same retained fragment and
 * project list are back.
 */
package com.welsalor.projectloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.welsalor.lib.upman.ExternalProject;
import com.welsalor.lib.upman.ExternalProjectSqlHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import projectserver.ProjectServer;

/** The app's start: the first screen, the check of saved projects, and a rotation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Used only by the rotation test, which serves an empty manifest from it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startShowsTheFirstScreen()
	{
		// setupActivity runs create, start and resume without idling the looper, so this is the
		// screen before any announcement.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		TextView status = activity.findViewById(R.id.txtStatus);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(activity.getString(R.string.status_listening), status.getText().toString());
		// Status is the only visible view, and the other six stay gone until a project is found.
		for (int id : new int[]{R.id.lblAvailableProjects, R.id.txtError, R.id.spinnerProjects, R.id.btnInstall, R.id.btnUninstall, R.id.btnLaunch})
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		// Start asks for write access to external storage; the shadow records the last request.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void startDropsSavedProjectsWhosePackageIsGone()
	{
		ExternalProjectSqlHelper helper = new ExternalProjectSqlHelper(RuntimeEnvironment.getApplication());
		helper.SaveProject(project("kept", "org.example.kept"));
		helper.SaveProject(project("gone", "org.example.gone"));
		// Only kept's package is registered, so gone's row no longer matches an installed package.
		PackageInfo kept = new PackageInfo();
		kept.packageName = "org.example.kept";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kept);

		// The check of saved rows is done by the time setup returns, with no idling.
		Robolectric.setupActivity(MainActivity.class);

		ExternalProject[] saved = helper.GetInstalledProjects();
		assertEquals(1, saved.length);
		assertEquals("kept", saved[0].Name);
	}

	@Test
	public void rotationKeepsTheProjectsAndTheStatus() throws Exception
	{
		try (ProjectServer server = Host.serve(folder.getRoot(), ""))
		{
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			String noProjects = controller.get().getString(R.string.status_no_projects);
			// The test waits until the manifest has been handled, so there is state for the
			// rotation to carry.
			Host.idleUntil(() -> noProjects.contentEquals(((TextView) controller.get().findViewById(R.id.txtStatus)).getText()));
			PersistentFragment fragment = (PersistentFragment) controller.get().getSupportFragmentManager().findFragmentByTag("PersistentFragmentTag");

			// recreate destroys and rebuilds the activity as a rotation does, and the fragment
			// under "PersistentFragmentTag" must survive as the same instance.
			controller.recreate();
			// A condition that is always true runs exactly one step of the looper.
			Host.idleUntil(() -> true);

			MainActivity activity = controller.get();
			TextView status = activity.findViewById(R.id.txtStatus);
			assertEquals(noProjects, status.getText().toString());
			assertEquals(View.VISIBLE, status.getVisibility());
			PersistentFragment retained = (PersistentFragment) activity.getSupportFragmentManager().findFragmentByTag("PersistentFragmentTag");
			assertSame(fragment, retained);
			// The project list itself, not a copy, is what the new activity shows.
			assertSame(fragment.getProjects(), retained.getProjects());
		}
	}

	private static ExternalProject project(String name, String packageName)
	{
		ExternalProject project = new ExternalProject();
		project.Name = name;
		project.Description = name;
		project.PackageName = packageName;
		project.NewHash = "h-" + name;
		return project;
	}
}
