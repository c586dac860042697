/*
 * Robolectric tests for the settings activity, which shows a dialog with a wait-time spinner and
 * three buttons. open stores an optional wait, builds the activity, takes the latest dialog and
 * its spinner, and then idles the looper so the spinner's selection callback has run. Tests choose
 * spinner positions and read back "waitTimeInSeconds", or click buttons and check that the dialog
 * has closed and the activity is finishing.
 */
package com.calnorex.crysis2lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * These are the same default preferences in which the wallpaper test stores its wait.
	 */
	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private Activity activity;
	private Dialog dialog;
	private Spinner spinner;

	/** Opens the settings as the wallpaper picker does, with the given wait already stored. */
	private void open(Integer storedWait) {
		// With null the key stays unset, so the activity finds no stored wait.
		if (storedWait != null) {
			prefs.edit().putInt("waitTimeInSeconds", storedWait).commit();
		}
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		dialog = ShadowDialog.getLatestDialog();
		spinner = (Spinner) dialog.findViewById(R.id.wait_time_spinner);
		// The spinner reports its selection through a posted message, so the selection listener
		// runs only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a dialog button that closes the dialog and finishes the activity. */
	private void clickClosing(int buttonId) {
		dialog.findViewById(buttonId).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	private void select(int position) {
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogShowsTheStoredWaitStoresTheChosenOneAndCloses() {
		open(30);
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		// A stored 30 maps to position 3 of the entries 5, 10, 15, 30, 60, 300, 600, 900.
		assertEquals(3, spinner.getSelectedItemPosition());

		select(6);
		assertEquals(600, prefs.getInt("waitTimeInSeconds", 0));

		clickClosing(R.id.close_button);
	}

	@Test
	public void moreAppsClosesAndAsksForTheSmartWall() {
		open(null);
		clickClosing(R.id.more_apps_button);

		// Entry 0 is used here because the settings activity logs nothing under this tag before
		// the click.
		assertTrue(ShadowLog.getLogsForTag("Airpush").get(0).msg.startsWith("smart wall"));
	}

	@Test
	public void moreWallpapersClosesAndOpensThePublishersMarketSearch() {
		open(null);
		clickClosing(R.id.more_wallpapers_button);

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://search?q=pub:ExamplePublisher"), intent.getData());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}

	@Test
	public void everyEntryStoresItsSeconds() {
		int[] seconds = { 5, 10, 15, 30, 60, 300, 600, 900 };
		open(null);
		assertEquals(seconds.length, spinner.getCount());
		// The loop runs from the last entry down, so every call moves the spinner to a new
		// position; selecting the current position again raises no selection callback.
		for (int position = seconds.length - 1; position >= 0; position--) {
			select(position);
			assertEquals(seconds[position], prefs.getInt("waitTimeInSeconds", 0));
		}
	}

	@Test
	public void waitWithNoEntryFallsBackToTheFirstEntry() {
		open(7);

		// 7 matches no entry, so the spinner falls back to position 0 and that entry's 5 seconds
		// is written back over the stored 7.
		assertEquals(0, spinner.getSelectedItemPosition());
		assertEquals(5, prefs.getInt("waitTimeInSeconds", 0));
	}
}
