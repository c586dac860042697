/*
 * Runs a live wallpaper that cross-fades through up to five drawable images named image1 to
 * image5. Each engine decodes the images and fits them to the screen when its surface changes,
 * keeping only those that pass a heap check. It then posts one Runnable that lowers the top
 * image's alpha every 50 ms. When that alpha runs out, the Runnable moves to the next image and
 * waits for the seconds stored under waitTimeInSeconds. The destroy callbacks stop this loop by
 * removing the task and dropping the handler, and they recycle the bitmaps.
 */
package com.calnorex.crysis2lwp;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class MainWallpaperService extends WallpaperService {
	@Override
	public Engine onCreateEngine() {

		return new WallpaperEngine();
	}

	@SuppressLint("HandlerLeak")
	private class WallpaperEngine extends Engine {
		private SurfaceHolder holder;

		private Bitmap foregroundImage;
		private Bitmap backgroundImage;
		private int drawableId;

		/**
		 * Images from image3 up to this number are loaded in the loop in onSurfaceChanged; image1
		 * and image2 are loaded before that loop.
		 */
		private int NUMBER_OF_IMAGES = 5;
		private ArrayList<Bitmap> listOfImages = new ArrayList<Bitmap>();

		private int waitTimeInSeconds = 1;
		/**
		 * Index in listOfImages of the current background image; it wraps to 0 after the last
		 * entry.
		 */
		private int countOfTheFadingImages = 0;

		private Paint mForeGroundPaint = new Paint();
		private Paint mBackGroundPaint = new Paint();

		private boolean visible;

		/**
		 * The two alphas move by 16 in opposite directions and are reset to 255 and 0 at each
		 * image change.
		 */
		private int foregroundAlpha = 255;
		private int backgroundAlpha = 0;

		private int screenWidth;
		private int screenHeight;

		/**
		 * Built on the thread that creates the engine, so its messages and posted tasks run on
		 * that thread's looper.
		 */
		private DrawingHandler mHandler = new DrawingHandler();
		private Runnable mAnimationTask;

		private Canvas canvas;
		private boolean isTouching = false;

		private float lastX;
		private float lastLastX;
		
		private SharedPreferences prefs;

		public WallpaperEngine() {
			super();

			System.gc();
			Runtime.getRuntime().gc();

			prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			// These sizes are only first values; onSurfaceChanged replaces them with the surface
			// size before any image is scaled.
			screenWidth = getApplicationContext().getResources()
					.getDisplayMetrics().widthPixels;

			screenHeight = getApplicationContext().getResources()
					.getDisplayMetrics().heightPixels;
			
			// This only builds the fade task; nothing runs it until onSurfaceChanged posts it.
			fadeEffect();
		}

		/**
		 * Draws the background and then the foreground over it, each with its own paint alpha, so
		 * a fading foreground reveals the image behind it. Nothing is drawn while the wallpaper is
		 * hidden, but the fade state still advances.
		 */
		private void draw(float x) {
			if (visible) {
				try {
					holder = getSurfaceHolder();
					canvas = holder.lockCanvas();

					if (canvas != null) {

						canvas.translate(x, 0);
						canvas.drawBitmap(backgroundImage, x, 0, mBackGroundPaint);
						canvas.drawBitmap(foregroundImage, x, 0, mForeGroundPaint);
					}
				} finally {
					if (canvas != null)
						holder.unlockCanvasAndPost(canvas);
				}
			}

		}

		/**
		 * Returns a new bitmap re-encoded as JPEG at quality 80. On portrait screens narrower than
		 * 1440 px, the image is scaled by a factor taken from the screen height and a screen-wide
		 * strip is cut from its center. On screens 1440 px or wider, it is stretched to the exact
		 * screen size.
		 */
		private Bitmap compressAndScaleABitmap(Bitmap source) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];

			Bitmap scaled = null;
			// Small landscape screens keep the source bitmap unscaled
			Bitmap fitted = source;
			double aspectRatio = 0.00117096018735363 * screenHeight;

			if (screenWidth < 1440) {
				if (screenWidth < screenHeight) {
					// Example: screenHeight 1280 gives a factor of about 1.499, so the scaled
					// image is about 2158 by 1280; on a 720 px wide screen the strip starts at x =
					// 1079 - 360 = 719.
					scaled = Bitmap.createScaledBitmap(source, (int) (1440 * aspectRatio),
							(int) (854 * aspectRatio), true);

					fitted = Bitmap.createBitmap(scaled, scaled.getWidth()
							/ 2 - screenWidth / 2, 0, screenWidth,
							scaled.getHeight());
				}

			} else {
				fitted = Bitmap.createScaledBitmap(source, screenWidth, screenHeight,
						true);
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			fitted.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			// On small landscape screens fitted is the argument itself, so this recycles the
			// caller's bitmap.
			fitted.recycle();
			byte[] byteArray = stream.toByteArray();

			// Decoding the JPEG bytes gives an independent bitmap, so the recycle above leaves the
			// returned image intact.
			return BitmapFactory.decodeByteArray(byteArray, 0,
					byteArray.length, options);
		}

		private void fadeEffect() {			
			mAnimationTask = new Runnable() {
				@Override
				public void run() {
					if (foregroundAlpha <= 0) {
						// With five images, the count goes from 4 to 5, fails the size test and
						// wraps to 0.
						countOfTheFadingImages++;
						if (countOfTheFadingImages < listOfImages.size()) {
							// The image that has just faded in becomes the foreground at full
							// alpha, so the swap causes no visible jump.
							foregroundImage = backgroundImage;
							backgroundImage = listOfImages
									.get(countOfTheFadingImages);

						} else {
							countOfTheFadingImages = 0;

							foregroundImage = backgroundImage;
							backgroundImage = listOfImages
									.get(countOfTheFadingImages);
						}

						foregroundAlpha = 255;
						backgroundAlpha = 0;

						// A frame is requested only when no touch is active and the
						// lastX/lastLastX test passes; the alphas change either way.
						if (!isTouching
								&& (lastLastX >= lastX || lastLastX < 0)) {
							if (mHandler != null) {
								mHandler.sendEmptyMessage(0);
							}
						}

						mForeGroundPaint.setAlpha(foregroundAlpha);
						mBackGroundPaint.setAlpha(backgroundAlpha);

						// This is read at each image change, so a value saved in settings applies
						// from the next pause; the default is 10 seconds.
						waitTimeInSeconds = prefs.getInt("waitTimeInSeconds",
								10);

						// Every repost checks mHandler, so nulling it in onDestroy or
						// onSurfaceDestroyed ends the loop until onSurfaceChanged makes a new one.
						if (mHandler != null) {
							mHandler.postDelayed(mAnimationTask,
									waitTimeInSeconds * 1000);
						}
					} else {
						if (foregroundAlpha > 0) {
							// Starting from 255, fifteen steps reach 15 and the sixteenth gives
							// -1. That last step is neither drawn nor applied, and the next run
							// makes the switch.
							foregroundAlpha = foregroundAlpha - 16;
							backgroundAlpha = backgroundAlpha + 16;

							if (foregroundAlpha > 0) {
								if (!isTouching
										&& (lastLastX >= lastX || lastLastX < 0)) {
									if (mHandler != null) {
										mHandler.sendEmptyMessage(0);
									}
								}

								mForeGroundPaint.setAlpha(foregroundAlpha);
								mBackGroundPaint.setAlpha(backgroundAlpha);
							}
						}
						if (mHandler != null) {
							mHandler.postDelayed(mAnimationTask, 50);
						}
					}

				}
			};
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;

		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(this.holder, format, width, height);

			countOfTheFadingImages = 0;
			foregroundAlpha = 255;
			backgroundAlpha = 0;
			
			// onSurfaceDestroyed nulls the handler, so a new surface needs a new one.
			if (mHandler == null) {
				mHandler = new DrawingHandler();
			}
			// Removing the pending task keeps a second copy of the loop from starting when the
			// surface changes again.
			if (mAnimationTask != null) {
				mHandler.removeCallbacks(mAnimationTask);
			}

			this.screenWidth = width;
			this.screenHeight = height;

			drawableId = getResources().getIdentifier("image1", "drawable",
					getPackageName());

			// Entries here may already be recycled by the destroy callbacks, so they are dropped
			// before new ones are decoded.
			if (listOfImages != null) {
				listOfImages.clear();
			}			

			// Each image is added only if this check passes, so the list can hold fewer than five
			// images.
			if (checkBitmapFitsInMemory(this.screenWidth,
					this.screenHeight, 3)) {
				listOfImages.add(compressAndScaleABitmap(BitmapFactory
						.decodeResource(getResources(), drawableId)));
			}

			boolean secondimage = false;

			if (checkBitmapFitsInMemory(this.screenWidth,
					this.screenHeight, 3)) {
				drawableId = getResources().getIdentifier("image2", "drawable",
						getPackageName());

				listOfImages.add(compressAndScaleABitmap(BitmapFactory
						.decodeResource(getResources(), drawableId)));

				secondimage = true;
					
			}

			try {
				this.holder = getSurfaceHolder();
				canvas = this.holder.lockCanvas();

				mForeGroundPaint.setAlpha(255);

				if (canvas != null) {
					canvas.translate(0, 0);
					// Drawing image1 here puts it on screen before images 3 to 5 are decoded
					// below.
					canvas.drawBitmap(listOfImages.get(0), 0, 0, mForeGroundPaint);
				}

			} finally {
				if (canvas != null) {
					this.holder.unlockCanvasAndPost(canvas);
				}

				for (int i = 3; i <= NUMBER_OF_IMAGES; i++) {
					if (checkBitmapFitsInMemory(this.screenWidth,
							this.screenHeight, 3)) {

						drawableId = getResources().getIdentifier("image" + i,
								"drawable", getPackageName());

						listOfImages.add(compressAndScaleABitmap(BitmapFactory
								.decodeResource(getResources(), drawableId)));
					}
				}

				// With a single image, the foreground and background are the same bitmap and the
				// count stays 0.
				foregroundImage = listOfImages.get(countOfTheFadingImages);
				if (secondimage) {
					backgroundImage = listOfImages
							.get(++countOfTheFadingImages);
				} else {
					backgroundImage = listOfImages
							.get(countOfTheFadingImages);
				}

				if (mHandler != null) {
					mHandler.post(mAnimationTask);
				}

			}
		}

		@Override
		public void onDestroy() {
			if (mHandler != null) {
				mHandler.post(null);
				if (mAnimationTask != null) {
					mHandler.removeCallbacks(mAnimationTask);
				}

				mHandler = null;
			}

			// Recycled bitmaps can no longer be drawn; only onSurfaceChanged refills the list.
			if (listOfImages != null) {
				for (int i = 0; i < listOfImages.size(); i++) {
					if (listOfImages.get(i) != null) {
						listOfImages.get(i).recycle();
					}
				}
			}

			System.gc();
			Runtime.getRuntime().gc();

			super.onDestroy();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);

			if (mHandler != null) {
				mHandler.post(null);
				if (mAnimationTask != null) {
					mHandler.removeCallbacks(mAnimationTask);
				}

				mHandler = null;
			}

			if (listOfImages != null) {
				for (int i = 0; i < listOfImages.size(); i++) {
					if (listOfImages.get(i) != null) {
						listOfImages.get(i).recycle();
					}
				}
			}

			System.gc();
			Runtime.getRuntime().gc();
		}

		/**
		 * Checks whether width × height × bpp bytes fit, with the padding counted on both sides.
		 * Example: a 64 MiB heap gives a padding of 6,710,886 bytes, and 720 × 1280 × 3 is
		 * 2,764,800 bytes, so the check passes while the native heap is under 50,922,292 bytes.
		 */
		public boolean checkBitmapFitsInMemory(long width, long height,
				int bpp) {
			final long reqsize = width * height * bpp;
			long nativeheap = Debug.getNativeHeapAllocatedSize();
			long mem = Runtime.getRuntime().maxMemory();
			// Keep at least 4 MB or 10% of the heap free
			long heapPadding = (long) Math.max(4 * 1024 * 1024, mem * 0.1);
			if ((reqsize + nativeheap + heapPadding) >= (mem - heapPadding)) {
				return false;
			}
			return true;
		}

		@SuppressLint("HandlerLeak")
		private class DrawingHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {

				// Only message 0 is handled, and it draws at lastX; other codes are ignored.
				switch (msg.what) {
				case 0:
					draw(lastX);
					break;
				}
			}
		}

		/**
		 * Offsets from home-screen scrolling are ignored, so the image does not pan.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {

		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Only ACTION_UP changes isTouching; all other actions leave it unchanged.
			switch (event.getAction()) {

			case MotionEvent.ACTION_UP:
				isTouching = false;
				break;
			}
		}
	}

}
