/*
 * Robolectric tests for the live wallpaper engine that the manifest registers, reading and calling
 * its private members by reflection. The setup resolves the service through the package manager,
 * creates it and asks it for an engine. Each test feeds the engine lifecycle calls and then
 * advances the main looper with idle or idleFor, so the engine's posted animation task runs at
 * exact simulated times. Fade progress is read from the alpha of two Paint fields and from which
 * list entry foregroundImage points at.
 */
package com.calnorex.crysis2lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainWallpaperServiceTest {

	private WallpaperService.Engine engine;
	/**
	 * Tests step this looper by hand, so delayed tasks run only when idle or idleFor reaches their
	 * due time.
	 */
	private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

	/** Starts the wallpaper service that the manifest registers, as Android does. */
	@Before
	public void createEngine() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// get(0) needs at least one service to answer the wallpaper intent; an empty list throws
		// before any test runs.
		ResolveInfo service = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		// WallpaperInfo reads the service's wallpaper meta-data, so the next assertion checks that
		// the manifest and its XML point at SettingsActivity.
		WallpaperInfo info = new WallpaperInfo(context, service);
		assertEquals(SettingsActivity.class.getName(), info.getSettingsActivity());
		// The engine class is loaded by the name in WallpaperInfo, so the tests follow whatever
		// service the manifest declares.
		engine = Robolectric.setupService(
				Class.forName(info.getServiceName()).asSubclass(WallpaperService.class))
				.onCreateEngine();
	}

	/**
	 * getDeclaredField searches only the engine's own class, so a field inherited from a
	 * superclass throws NoSuchFieldException.
	 */
	private Object field(String name) throws Exception {
		Field field = engine.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(engine);
	}

	private void set(String name, Object value) throws Exception {
		Field field = engine.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(engine, value);
	}

	private int alpha(String paint) throws Exception {
		return ((Paint) field(paint)).getAlpha();
	}

	@Test
	public void crossFadesThroughTheFiveImagesAfterTheStoredWaitUntilDestroyed() throws Exception {
		// commit writes at once, so the engine sees a 15 second wait when the surface arrives.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("waitTimeInSeconds", 15).commit();
		engine.onVisibilityChanged(true);
		long start = System.nanoTime();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 720, 1280);
		// The main thread must not be held for seconds while the images load.
		assertTrue(System.nanoTime() - start < 3_000_000_000L);

		@SuppressWarnings("unchecked")
		List<Bitmap> images = (List<Bitmap>) field("listOfImages");
		assertEquals(5, images.size());
		for (Bitmap image : images) {
			assertEquals(720, image.getWidth());
			assertEquals(1280, image.getHeight());
		}
		assertSame(images.get(0), field("foregroundImage"));

		// idle runs only tasks due now: the first tick moves 16 alpha from the foreground paint to
		// the background paint.
		looper.idle();
		assertEquals(255 - 16, alpha("mForeGroundPaint"));
		assertEquals(16, alpha("mBackGroundPaint"));
		// The whole fade fits in 800 ms of looper time, after which the second image is the
		// foreground at full alpha.
		looper.idleFor(Duration.ofMillis(800));
		assertSame(images.get(1), field("foregroundImage"));
		assertEquals(255, alpha("mForeGroundPaint"));

		// The wait counts from the end of a fade: at 14,999 ms nothing has moved, and 1 ms later
		// the next fade takes its first step.
		looper.idleFor(Duration.ofMillis(14_999));
		assertEquals(255, alpha("mForeGroundPaint"));
		looper.idleFor(Duration.ofMillis(1));
		assertEquals(255 - 16, alpha("mForeGroundPaint"));
		looper.idleFor(Duration.ofMillis(800));
		assertSame(images.get(2), field("foregroundImage"));

		// Each cycle is the 15,000 ms wait plus the 800 ms fade; after the fifth image (index 4)
		// the index wraps to 0.
		for (int next : new int[] { 3, 4, 0 }) {
			looper.idleFor(Duration.ofMillis(15_800));
			assertSame(images.get(next), field("foregroundImage"));
		}

		engine.onDestroy();
		looper.idle();
		// A zero duration means the queue is empty, so onDestroy must have removed every pending
		// animation task.
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
	}

	/**
	 * The screen size fields are set directly, skipping onSurfaceChanged, and the private method
	 * is given a 240x142 source bitmap.
	 */
	private Bitmap compressAndScale(int screenWidth, int screenHeight) throws Exception {
		set("screenWidth", screenWidth);
		set("screenHeight", screenHeight);
		Method method = engine.getClass().getDeclaredMethod("compressAndScaleABitmap", Bitmap.class);
		method.setAccessible(true);
		return (Bitmap) method.invoke(engine, Bitmap.createBitmap(240, 142, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void wideSurfacesAreFilledAndSmallLandscapeOnesKeepTheImageSize() throws Exception {
		// A 1440x2560 surface gets a bitmap scaled to exactly its size, while a 1280x720 one gets
		// the 240x142 source size back.
		Bitmap wide = compressAndScale(1440, 2560);
		assertEquals(1440, wide.getWidth());
		assertEquals(2560, wide.getHeight());

		Bitmap landscape = compressAndScale(1280, 720);
		assertEquals(240, landscape.getWidth());
		assertEquals(142, landscape.getHeight());
	}

	@Test
	public void bitmapLargerThanTheHeapDoesNotFit() throws Exception {
		// getMethod finds only public methods, so this lookup needs checkBitmapFitsInMemory to be
		// public; passing the whole heap limit as the first argument must report no fit.
		Method method = engine.getClass().getMethod("checkBitmapFitsInMemory", long.class,
				long.class, int.class);
		method.setAccessible(true);
		assertFalse((Boolean) method.invoke(engine, Runtime.getRuntime().maxMemory(), 1L, 1));
	}

	@Test
	public void surfaceDestroyedStopsTheFadeAndANewSurfaceRestartsIt() throws Exception {
		((Handler) field("mHandler")).post((Runnable) field("mAnimationTask"));
		looper.idle();
		assertFalse(looper.getNextScheduledTaskTime().isZero());

		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		looper.idle();
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());

		// A new surface starts the fade again, and the first tick again leaves the foreground at
		// 255 - 16.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 720, 1280);
		looper.idle();
		assertEquals(255 - 16, alpha("mForeGroundPaint"));
		assertFalse(looper.getNextScheduledTaskTime().isZero());
	}
}
