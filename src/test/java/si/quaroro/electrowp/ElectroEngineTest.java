package si.quaroro.electrowp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElectroEngineTest {

	private electrowp service;

	/** Starts the service and an engine on a 320x470 surface, as the wallpaper host does. */
	private electrowp.ElectroEngine start(Class<? extends electrowp> serviceClass) {
		service = Robolectric.setupService(serviceClass);
		electrowp.ElectroEngine engine = (electrowp.ElectroEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 470);
		return engine;
	}

	private SharedPreferences prefs() {
		return service.getSharedPreferences(electrowp.SHARED_PREFS_NAME, 0);
	}

	@Test
	public void startLoadsDefaultsPictureAndPaths() {
		electrowp.ElectroEngine engine = start(electrowp.class);
		assertEquals("1", prefs().getString("electrowp_background", null));
		assertEquals(5, prefs().getInt("electrowp_creation_speed", -1));
		// The default display is 320x470: the middle tier.
		assertEquals(R.drawable.pic1a, engine.loadedPicId);
		assertEquals(960, engine.backgroundBmp.getWidth());
		assertEquals(8, engine.allPaths.size());
		for (electrowp.Path path : engine.allPaths) {
			assertNotNull(path.startLed);
			assertNotNull(path.endLed);
			assertTrue(path.segments.size() >= 2);
		}
	}

	@Test
	public void drawsFramesEvery20msOnlyWhileVisible() {
		electrowp.ElectroEngine engine = start(electrowp.class);
		prefs().edit().putInt("electrowp_creation_speed", 100).putBoolean("electrowp_markvectorized", true).commit();
		engine.onVisibilityChanged(true);
		Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
		assertEquals(SystemClock.uptimeMillis() + 20, next.toMillis());

		Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		for (int i = 0; i < 200; i++) engine.drawOneFrame(canvas);
		assertEquals(6, engine.usedPaths.size());
		assertEquals(0xFF1B5E20, frame.getPixel(5, 460)); // background
		// A vector of the first path, away from its bit.
		electrowp.Path first = engine.usedPaths.get(0);
		int x = first.isActive() && first.getCurrent().x < 100 ? 130 : 60;
		assertNotEquals(0xFF1B5E20, frame.getPixel(x, 30));
		boolean running = false;
		for (electrowp.Path path : engine.usedPaths) running |= path.isActive();
		assertTrue(running);

		engine.onVisibilityChanged(false);
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void touchIsNotEnabledInTheFreeBuild() {
		electrowp.ElectroEngine engine = start(electrowp.class);
		assertEquals(Build.FREE, Build.getBuild(service));
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
	}

	@Test
	public void scrollingKeepsTheWindowAtZeroInTheFreeBuild() {
		electrowp.ElectroEngine engine = start(electrowp.class);
		prefs().edit().putBoolean("electrowp_movescreens", true).commit();
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -200, 0);
		assertEquals(0f, (float) ReflectionHelpers.getField(engine, "xOfs"), 0);
		assertEquals(1, engine.recalcUsedCounter);
	}

	/** Serves its own vector file in place of R.raw.vectors. */
	public static class MalformedVectors extends electrowp {
		@Override
		public Resources getResources() {
			Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public InputStream openRawResource(int id) {
					return new ByteArrayInputStream(("W-(10,10)-(50,10)-E\n"
							+ "N-(10,20)-(30,20)-junk-(60,20)-S\n"
							+ "S-(10,30)-(10,60)-(40,60)\n"
							+ "N-(10,40)-(1x,40)-(60,40)\n"
							+ "W-(10,50)-(20,50)-E\n").getBytes());
				}
			};
		}
	}

	@Test
	public void parsesPathsWithLedsAndStopsAtMalformedTokens() {
		electrowp.ElectroEngine engine = start(MalformedVectors.class);
		// The bad number ends the parse: its line and the ones after it are lost.
		assertEquals(3, engine.allPaths.size());
		electrowp.Path first = engine.allPaths.get(0);
		assertEquals(1, first.segments.size());
		assertEquals(9f, first.startLed.p1.x, 0);
		assertEquals(51f, first.endLed.p1.x, 0);
		// A token that is no point ends its line; the path keeps the points before it.
		electrowp.Path cut = engine.allPaths.get(1);
		assertEquals(1, cut.segments.size());
		assertNotNull(cut.startLed);
		assertNull(cut.endLed);
		assertNull(engine.allPaths.get(2).endLed);
		assertEquals(2, engine.allPaths.get(2).segments.size());
	}

	@Test
	public void bitRunsAlongThePathAndFlipsTheLedAtEachEnd() throws Exception {
		start(electrowp.class);
		electrowp.Path path = service.new Path();
		path.addLed("W");
		path.add(0, 10);
		path.add(5, 10);
		path.add(5, 20);
		path.addLed("S");
		Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));

		assertTrue(path.activate(1, 2f));
		int frames = 0;
		while (path.isActive() && frames++ < 100) path.redraw(canvas, 0, 0, 20, 20, false, false);
		assertTrue(path.endLed.state);
		assertFalse(path.startLed.state);
		assertEquals(5f, path.getCurrent().x, 1);
		assertEquals(20f, path.getCurrent().y, 1);

		assertTrue(path.activate(-1, 2f));
		frames = 0;
		while (path.isActive() && frames++ < 100) path.redraw(canvas, 0, 0, 20, 20, false, false);
		assertTrue(path.startLed.state);
		assertEquals(0f, path.getCurrent().x, 1);
		assertEquals(10f, path.getCurrent().y, 1);

		electrowp.Path bad = service.new Path();
		bad.add(3, 3);
		assertThrows(Exception.class, () -> bad.add(3, 3));
		assertThrows(Exception.class, () -> bad.addLed("X"));
	}

	@Test
	public void picksSpeedsFromTheScaledRange() {
		start(electrowp.class);
		electrowp.Path path = service.new Path();
		assertEquals(4f, path.pickRandomSpeed(50, 10), 1e-6);
		assertEquals(0.1f, path.pickRandomSpeed(0, 0), 1e-6);
		float speed = path.pickRandomSpeed(10, 60);
		assertTrue(speed >= 0.8f && speed <= 4.8f);
	}

	@Test
	public void touchStartsABitOnlyNearAUsedPath() {
		electrowp.ElectroEngine engine = start(electrowp.class);
		engine.drawOneFrame(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 310, 460, 0));
		for (electrowp.Path path : engine.usedPaths) assertFalse(path.isActive());
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80, 50, 0));
		electrowp.Path first = engine.usedPaths.get(0);
		assertTrue(first.isActive());
		assertEquals(80f, first.getCurrent().x, 0.01);
		assertEquals(30f, first.getCurrent().y, 0.01);
	}

	@Test
	public void usesOnlyPathsWithAPointInTheVisibleWindow() {
		electrowp.ElectroEngine engine = start(electrowp.class);
		engine.recalcUsedPaths();
		assertEquals(6, engine.usedPaths.size());
		assertFalse(engine.usedPaths.contains(engine.allPaths.get(3)));
		assertFalse(engine.usedPaths.contains(engine.allPaths.get(7)));
		// A segment that only crosses the window, both its ends outside, does not count.
		electrowp.Segment crossing = engine.allPaths.get(0).segments.get(0);
		electrowp.PointF left = service.new PointF(30, 0);
		electrowp.PointF right = service.new PointF(140, 470);
		assertFalse(crossing.isInside(left, right));
		assertTrue(crossing.isInside(service.new PointF(10, 0), right));
	}

	@Test
	public void picksThePictureTierFromTheDisplay() {
		RuntimeEnvironment.setQualifiers("w280dp-h400dp");
		assertEquals(480, start(electrowp.class).backgroundBmp.getWidth());

		RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
		electrowp.ElectroEngine engine = start(electrowp.class);
		prefs().edit().putString("electrowp_background", "4").commit();
		assertEquals(R.drawable.pic4, engine.loadedPicId);
		assertEquals(1440, engine.backgroundBmp.getWidth());
		assertEquals(0xFF202020, engine.backgroundBmp.getPixel(0, 0));
	}
}
