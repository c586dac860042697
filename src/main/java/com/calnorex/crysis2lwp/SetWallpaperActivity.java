/*
 * Shows the start screen and starts Airpush notifications. Its View handlers open the live
 * wallpaper chooser, an Airpush ad wall or a store search.
 */
package com.calnorex.crysis2lwp;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.airpush.android.Airpush;

public class SetWallpaperActivity extends Activity {

	private Airpush airpush = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		airpush = new Airpush(SetWallpaperActivity.this);

		airpush.startPushNotification(false);
	}

	public void setLiveWallpaper(View v) {
		// The activity finishes first, so leaving the chooser does not return to this screen.
		finish();

		startActivity(new Intent(
				WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
	}

	public void moreApps(View v) {
		airpush.startSmartWallAd();
	}

	public void moreWallpapers(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://search?q=pub:ExamplePublisher"));
		// The application context is not an activity, so the intent needs FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplicationContext().startActivity(intent);
	}

}
