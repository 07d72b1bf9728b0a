package com.eltatec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every activity of the manifest opens, with what its callers put in its intent, and shows a view.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void everyActivityOfTheManifestOpens() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		ActivityInfo[] activities = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		assertTrue(activities.length >= 17);
		for (ActivityInfo info : activities) {
			Intent intent = new Intent().setClassName(app, info.name);
			if (info.name.endsWith("WebViewController")) {
				intent.putExtra("page", "FAQ");
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			shadowOf(Looper.getMainLooper()).idle();
			assertNotNull(info.name, controller.get().getWindow().getDecorView().findViewById(android.R.id.content));
			// Closed again, so that no screen stays registered with the managers for the next tests.
			controller.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
