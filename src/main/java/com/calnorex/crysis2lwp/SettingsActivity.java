/*
 * Shows the settings as a non-cancelable dialog over an activity that has no content view of its
 * own. The spinner's choice is turned into seconds and saved under waitTimeInSeconds in the
 * default shared preferences, which the wallpaper engine reads at each image change. Every button
 * closes both the dialog and the activity; two of them first open an Airpush ad wall or a store
 * search.
 */
package com.calnorex.crysis2lwp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Spinner;

import com.airpush.android.Airpush;

public class SettingsActivity extends Activity {

	private Spinner waitTimeSpinner;
	private Button moreAppsButton;
	private Button moreWallpapersButton;
	private Button closeButton;

	private int waitTimeInSeconds;
	private Editor edit;
	private Dialog settingsDialog;
	private Airpush airpush = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		edit = prefs.edit();
		// When nothing is stored yet, the spinner is preset for 5 seconds.
		waitTimeInSeconds = prefs.getInt("waitTimeInSeconds", 5);

		settingsDialog = new Dialog(this);
		settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		settingsDialog.setContentView(R.layout.settings_dialog);

		waitTimeSpinner = (Spinner) settingsDialog
				.findViewById(R.id.wait_time_spinner);
		// The spinner reports its selection to this listener once it is laid out, so opening the
		// screen writes the value shown back to the preference.
		waitTimeSpinner
				.setOnItemSelectedListener(new CustomOnItemSelectedListener());

		// Maps stored seconds to spinner positions 0 to 7; a value with no case here, such as 1,
		// leaves the spinner at its default position.
		switch (waitTimeInSeconds) {
		case 5:
			waitTimeSpinner.setSelection(0);
			break;
		case 10:
			waitTimeSpinner.setSelection(1);
			break;
		case 15:
			waitTimeSpinner.setSelection(2);
			break;
		case 30:
			waitTimeSpinner.setSelection(3);
			break;
		case 60:
			waitTimeSpinner.setSelection(4);
			break;
		case 300:
			waitTimeSpinner.setSelection(5);
			break;
		case 600:
			waitTimeSpinner.setSelection(6);
			break;
		case 900:
			waitTimeSpinner.setSelection(7);
			break;
		}

		airpush = new Airpush(SettingsActivity.this);

		moreAppsButton = (Button) settingsDialog
				.findViewById(R.id.more_apps_button);
		moreAppsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before finish so its window does not outlive the
				// activity.
				settingsDialog.dismiss();
				finish();

				airpush.startSmartWallAd();
			}
		});

		moreWallpapersButton = (Button) settingsDialog
				.findViewById(R.id.more_wallpapers_button);
		moreWallpapersButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				settingsDialog.dismiss();
				finish();

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(intent);
			}
		});

		closeButton = (Button) settingsDialog
				.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				settingsDialog.dismiss();
				finish();
			}
		});

		// The back key and touches outside cannot close the dialog, so only the three buttons end
		// this screen.
		settingsDialog.setCancelable(false);
		settingsDialog.getWindow().setGravity(Gravity.CENTER);
		settingsDialog.show();
	}

	@Override
	protected void onDestroy() {
		// A recreated activity, as on rotation, shows its own dialog; this one must not leak.
		settingsDialog.dismiss();
		super.onDestroy();
	}

	private class CustomOnItemSelectedListener implements
			OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Stays 0 when the label matches none of the texts below, and that 0 is saved.
			int seconds = 0;

			// Seconds come from the label text rather than the position; for example, "5 minutes"
			// stores 300.
			String label = parent.getItemAtPosition(pos).toString();
			if (label.equals("1 second")) {
				seconds = 1;
			} else if (label.equals("5 seconds")) {
				seconds = 5;
			} else if (label.equals("10 seconds")) {
				seconds = 10;
			} else if (label.equals("15 seconds")) {
				seconds = 15;
			} else if (label.equals("30 seconds")) {
				seconds = 30;
			} else if (label.equals("1 minute")) {
				seconds = 60;
			} else if (label.equals("5 minutes")) {
				seconds = 300;
			} else if (label.equals("10 minutes")) {
				seconds = 600;
			} else if (label.equals("15 minutes")) {
				seconds = 900;
			}

			edit.putInt("waitTimeInSeconds", seconds);
			// commit writes the change before it returns, so the engine's next read sees it.
			edit.commit();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}
}
