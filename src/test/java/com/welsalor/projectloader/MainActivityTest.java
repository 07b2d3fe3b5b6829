package com.welsalor.projectloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startShowsTheFirstScreen()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txtStatus).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.spinnerProjects).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btnInstall).getVisibility());
		assertNotNull(shadowOf(activity).getLastRequestedPermission());
	}
}
