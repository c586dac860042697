/*
 * Robolectric tests for the launcher activity. The setup resolves the package's launch intent,
 * checks that it targets SetWallpaperActivity, runs the activity through its lifecycle and keeps
 * the layout's root view. Each test reads the views by position or id and observes what a button
 * does through started intents, isFinishing and lines logged under the ad tag.
 */
package com.calnorex.crysis2lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SetWallpaperActivityTest {

	private SetWallpaperActivity activity;
	private ViewGroup root;

	/** Starts the activity that the manifest registers for the launcher. */
	@Before
	public void launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.calnorex.crysis2lwp");
		// A package with no launcher activity gives a null intent, and this line then throws
		// NullPointerException.
		assertEquals(SetWallpaperActivity.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(SetWallpaperActivity.class, launch)
				.setup().get();
		// The content frame holds whatever setContentView added, so its first child is the root of
		// the activity's own layout.
		root = (ViewGroup) activity.findViewById(android.R.id.content);
		root = (ViewGroup) root.getChildAt(0);
	}

	@Test
	public void showsTheDescriptionAndThreeButtonsAndStartsPushNotifications() {
		// Four children means one text view and three buttons; children 0 and 1 are checked by
		// position, so reordering the layout breaks these checks.
		assertEquals(4, root.getChildCount());
		assertEquals(activity.getString(R.string.initial_description),
				((TextView) root.getChildAt(0)).getText().toString());
		assertEquals(activity.getString(R.string.initial_setwall),
				((Button) root.getChildAt(1)).getText().toString());
		assertEquals(activity.getString(R.string.initial_moreapps),
				((Button) activity.findViewById(R.id.more_apps_button)).getText().toString());
		assertEquals(activity.getString(R.string.initial_morewalls),
				((Button) activity.findViewById(R.id.more_wallpapers_button)).getText().toString());
		// Entry 0 must be the push start, so the activity has to start push notifications during
		// setup, before anything else is logged under this tag.
		assertTrue(ShadowLog.getLogsForTag("Airpush").get(0).msg.startsWith("push notifications started"));
	}

	@Test
	public void setWallpaperFinishesAndAsksForTheChooser() {
		root.getChildAt(1).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER,
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void moreAppsAsksForTheSmartWall() {
		activity.findViewById(R.id.more_apps_button).performClick();

		// Index 1 is used because setup already logged the push start as entry 0.
		assertTrue(ShadowLog.getLogsForTag("Airpush").get(1).msg.startsWith("smart wall"));
	}

	@Test
	public void moreWallpapersOpensThePublishersMarketSearch() {
		activity.findViewById(R.id.more_wallpapers_button).performClick();

		// The intent is read from the application, and the equality on flags allows
		// FLAG_ACTIVITY_NEW_TASK and no other flag.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://search?q=pub:ExamplePublisher"), intent.getData());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}
}
