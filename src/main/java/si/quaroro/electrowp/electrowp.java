/*
 * Runs a live wallpaper that draws a background bitmap and small bits moving along fixed
 * polylines, with an LED-like marker at path ends. The engine picks the background from the
 * display size and a preference, parses path coordinates from a raw resource into Path, Segment
 * and Led objects, and redraws about every 20 ms through a Handler. Each frame, every path in
 * usedPaths either advances its bit or randomly starts one, and a touch can start bits on nearby
 * paths. The horizontal scroll offset xOfs shifts both the bitmap window and all path drawing. The
 * paints shared by paths and LEDs live in paintCache, which preference changes rebuild.
 */
package si.quaroro.electrowp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class electrowp extends WallpaperService {
	/**
	 * The same preferences file is used for the defaults written in onCreate and for every read
	 * the engine makes.
	 */
	public static final String SHARED_PREFS_NAME = "electrowpsettings";
	/**
	 * onSharedPreferenceChanged fills slots 1 to 7, and Path and Led read them while drawing;
	 * slots 0, 8 and 9 are never assigned here. The array belongs to the service, so every engine
	 * overwrites the same paints.
	 */
	Paint[] paintCache;
	/**
	 * A single handler is shared by all engines; it carries the delayed frame callbacks that keep
	 * drawFrame running.
	 */
	private final Handler mHandler = new Handler();
	
    @Override
    public void onCreate() {
        super.onCreate();
		// With readAgain set to false, defaults are written only if they have not been applied
		// before, so user choices are kept.
		PreferenceManager.setDefaultValues(this, SHARED_PREFS_NAME, MODE_PRIVATE, R.xml.electrowp_settings, false);
		// This must exist before any engine is built, because the engine constructor calls
		// onSharedPreferenceChanged, which writes into this array.
		paintCache = new Paint[10];
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new ElectroEngine();
    }

    class ElectroEngine extends Engine 
			implements SharedPreferences.OnSharedPreferenceChangeListener {
        private float xOfs;

		/**
		 * Holds the resource id of backgroundBmp, so a settings change that resolves to the same
		 * picture does not decode it again.
		 */
		int loadedPicId = 0;
        public Bitmap backgroundBmp = null;
		private int mMinSpeed;
		private int mMaxSpeed;
		private boolean mVisible;
		private int mCreationSpeed;
		/**
		 * allPaths holds every parsed path, and usedPaths holds the subset near the visible
		 * window; only usedPaths are drawn and touched.
		 */
		public List<Path> allPaths;
		public List<Path> usedPaths;
		/**
		 * 600x800 is only a starting size; onSurfaceChanged replaces it with the real surface
		 * size.
		 */
		private float mWidth;
		private float mHeight;
		private SharedPreferences mPrefs;
		private int    mTouchRadius;
		boolean mMarkStartStop;
		boolean mShowVectors;
		boolean mMoveScreens;
		private int mMinSize;
		private int mMaxSize;
		/**
		 * Reentrancy guard that makes a nested call return at once.
		 */
		private boolean inSharedPrefChange;
		/**
		 * Frames left before recalcUsedPaths runs; 0 means no recalculation is pending. Each
		 * offset change sets it back to 50, so with a 20 ms frame delay the recalculation runs
		 * about a second after scrolling stops, or later if frames take longer to draw.
		 */
		int recalcUsedCounter;
		public static final String TAG = "ElectroEngine";
		
        ElectroEngine() {
			super();
			Log.v(TAG, "Starting...");
			allPaths = new ArrayList<Path>();
			usedPaths = new ArrayList<Path>();
			mWidth = 600;
			mHeight = 800;
			mPrefs = electrowp.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			inSharedPrefChange = false;
			// Calling the listener directly with a null key loads every setting once at startup;
			// the listener ignores the key anyway.
			onSharedPreferenceChanged(mPrefs, null);
			// usedPaths stays empty until the first recalculation, which onSurfaceChanged
			// arranges.
			recalcUsedCounter = 0;
			Log.v(TAG, "Constructor done.");
        }

		/**
		 * Returns the smaller of the two rounded ratios. For example, 1000x500 against 400x400
		 * gives a width ratio of round(2.5)=3 and a height ratio of round(1.25)=1, so the result
		 * is 1. An image no larger than the request in both dimensions gets 1.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;
			if (height > reqHeight || width > reqWidth) {
				final int heightRatio = Math.round((float) height / (float) reqHeight);
				final int widthRatio = Math.round((float) width / (float) reqWidth);
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
			return inSampleSize;
		}

		/**
		 * The first decode reads only the bounds and allocates no pixels; the second decodes the
		 * pixels with the computed sample size.
		 */
		public Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeResource(res, resId, options);
		}

        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (inSharedPrefChange) {
				Log.v(TAG, "Shared preference active???");
				return;
			}
			inSharedPrefChange = true;
			Log.v(TAG, "Shared preference changed...");
			// Values "2" to "5" select a picture; any other value keeps variant 1 of the chosen
			// size class.
			String background = prefs.getString("electrowp_background", "1");
				Log.v(TAG, "background=" + background);
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			int pic = R.drawable.pic1; // XXL
			// Chooses the size class from the current display metrics: a width under 300 gives the
			// "b" set, otherwise a height under 1200 gives the "a" set, and otherwise the
			// unsuffixed set. For example, 480x800 takes pic1a and 1080x1920 takes pic1.
			if (metrics.widthPixels < 300) {			// Small
				pic = R.drawable.pic1b;
				if (background.equals("2")) pic = R.drawable.pic2b;
				if (background.equals("3")) pic = R.drawable.pic3b;
				if (background.equals("4")) pic = R.drawable.pic4b;
				if (background.equals("5")) pic = R.drawable.pic5b;
				Log.v(TAG, "Small pics");
			} else if (metrics.heightPixels < 1200) {	// Normal
				pic = R.drawable.pic1a;
				if (background.equals("2")) pic = R.drawable.pic2a;
				if (background.equals("3")) pic = R.drawable.pic3a;
				if (background.equals("4")) pic = R.drawable.pic4a;
				if (background.equals("5")) pic = R.drawable.pic5a;
				Log.v(TAG, "Normal pics");
			} else {									// XXL
				pic = R.drawable.pic1;
				if (background.equals("2")) pic = R.drawable.pic2;
				if (background.equals("3")) pic = R.drawable.pic3;
				if (background.equals("4")) pic = R.drawable.pic4;
				if (background.equals("5")) pic = R.drawable.pic5;
				Log.v(TAG, "XXL pics");
			}
			// The touch radius is a sixth of... rather, a fortieth of the shorter screen side,
			// with a floor of 31 px. For example, 1080x1920 gives 27, raised to 31, while
			// 1600x2560 gives 40.
			mTouchRadius = (int) Math.max(31, (float) Math.min(metrics.widthPixels, metrics.heightPixels) / 40);
			try {
				// The bitmap reloads when the picture changed or when none is held, which covers
				// an earlier out-of-memory failure.
				if ((loadedPicId != pic) | (backgroundBmp == null)) {
					Log.v(TAG, "Should reload bmp!");
					if (backgroundBmp != null) {
						Log.v(TAG, "Recycling existing bmp...");
						// Recycling the old bitmap before the decode keeps both pixel buffers from
						// being held at once.
						backgroundBmp.recycle();
						backgroundBmp = null;
						System.gc();
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Without density scaling, one bitmap pixel maps to one canvas pixel in
					// drawOneFrame. Path coordinates are drawn in that same space.
					options.inScaled = false;
					backgroundBmp = BitmapFactory.decodeResource(electrowp.this.getResources(), pic, options);
					loadedPicId = pic;
					Log.v(TAG, "Bmp reloaded!");
				}
			}
			catch( OutOfMemoryError e ) {
				Log.v(TAG, "--- OUT OF MEMORY LOADING BITMAP !!! ---");
				backgroundBmp = null;
			}
			mCreationSpeed = prefs.getInt("electrowp_creation_speed", 5);
			// RangeSeekBarPreference turns the "min-max" string into a pair: first becomes the
			// minimum and second the maximum.
			String speedRange = prefs.getString("electrowp_bits_speed", "20-20");
			RangeSeekBarPreference.IntPair speeds = RangeSeekBarPreference.stringToIntPair(speedRange);
			mMinSpeed = speeds.first;
			mMaxSpeed = speeds.second;
			Log.v(TAG, "creat. speed=" + mCreationSpeed + " min=" + mMinSpeed + " max=" + mMaxSpeed);
			String sizeRange = prefs.getString("electrowp_bits_size", "30-60");
			RangeSeekBarPreference.IntPair sizes = RangeSeekBarPreference.stringToIntPair(sizeRange);
			mMinSize = sizes.first;
			mMaxSize = sizes.second;
			Log.v(TAG, "creat. size min=" + mMinSize + " max=" + mMaxSize);
			
			String bitsColor = prefs.getString("electrowp_bitscolor", "2");
				Log.v(TAG, "bitscolor=" + bitsColor);
			// Any colour value other than "2" to "5" keeps white heads with grey trails.
			int headColor = 0xFFFFFFFF; // white
			int trailColor = 0xFFA0A0A0; // grey
			if (bitsColor.equals("2")) { headColor = 0xFFFFFF00; trailColor = 0xFFA0A000; } // yellow
			if (bitsColor.equals("3")) { headColor = 0xFFFF0000; trailColor = 0xFF700000; } // red
			if (bitsColor.equals("4")) { headColor = 0xFF00FF00; trailColor = 0xFF00A000; } // green
			if (bitsColor.equals("5")) { headColor = 0xFF0000FF; trailColor = 0xFF000070; } // blue

			mMarkStartStop = prefs.getBoolean("electrowp_markstartstop", false);
			mShowVectors   = prefs.getBoolean("electrowp_markvectorized", false);
			mMoveScreens   = prefs.getBoolean("electrowp_movescreens", false);
			
            // Slot 1 draws the head dot and slot 2 the trail dot. Widths use integer division, so
            // a size range of 30-60 gives 30/10+1=4 and 60/10+1=7.
            paintCache[1] = new Paint();
            paintCache[1].setStyle(Paint.Style.FILL);
            paintCache[1].setStrokeCap(Paint.Cap.ROUND);
			paintCache[1].setColor(headColor);
            paintCache[1].setStrokeWidth(mMinSize / 10 + 1);

            paintCache[2] = new Paint();
            paintCache[2].setStyle(Paint.Style.FILL);
            paintCache[2].setStrokeCap(Paint.Cap.ROUND);
            paintCache[2].setColor(trailColor);
            paintCache[2].setStrokeWidth(mMaxSize / 10 + 1);
			
            // Slot 3 is the red circle for start and stop marks, slot 4 the 1 px vector lines, and
            // slots 5, 6 and 7 are the red, grey and green LED paints.
            paintCache[3] = new Paint();
            paintCache[3].setStyle(Paint.Style.FILL);
            paintCache[3].setStrokeCap(Paint.Cap.ROUND);
            paintCache[3].setColor(0xFFFF0000);
            paintCache[3].setStrokeWidth(mMaxSize / 10 + 1);

            paintCache[4] = new Paint();
            paintCache[4].setStyle(Paint.Style.FILL);
            paintCache[4].setStrokeCap(Paint.Cap.ROUND);
            paintCache[4].setColor(0xFFA0A0FF);
            paintCache[4].setStrokeWidth(1F);

            paintCache[5] = new Paint();
            paintCache[5].setStyle(Paint.Style.FILL);
            paintCache[5].setStrokeCap(Paint.Cap.BUTT);
            paintCache[5].setColor(0xFFFF0000);
            paintCache[5].setStrokeWidth(1F);

            paintCache[6] = new Paint();
            paintCache[6].setStyle(Paint.Style.FILL);
            paintCache[6].setStrokeCap(Paint.Cap.BUTT);
            paintCache[6].setColor(0xFF808080);
            paintCache[6].setStrokeWidth(1F);

            paintCache[7] = new Paint();
            paintCache[7].setStyle(Paint.Style.FILL);
            paintCache[7].setStrokeCap(Paint.Cap.BUTT);
            paintCache[7].setColor(0xFF00FF00);
            paintCache[7].setStrokeWidth(1F);
			
			// The flag is cleared only here, so an exception thrown earlier in this method leaves
			// it set, and later calls return at once.
			inSharedPrefChange = false;
		}
		
		@Override
        public void onCreate(SurfaceHolder surfaceHolder) {
			Log.v(TAG, "Creating...");
			// Touch input is enabled only when Build.getBuild returns 2; onOffsetsChanged applies
			// the same check before it scrolls.
			if (Build.getBuild(getBaseContext()) == 2) {
				setTouchEventsEnabled(true);
				Log.v(TAG, "Touch events enabled...");
			}
			// Paths are parsed only when the list is empty, so a repeated onCreate does not add
			// them twice.
			if (allPaths.isEmpty()) {
				// Parse vectors
				InputStream is = null;
				try {
					is = electrowp.this.getResources().openRawResource(R.raw.vectors);
					Log.v(TAG, "Got vectors.");
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line;
					
					// Each line is one path, with tokens split on '-', so coordinates cannot carry
					// a minus sign. A token such as "(12,34)" splits on brackets and commas into
					// "", "12", "34". A token with fewer pieces ends that line's loop, and the
					// partial path is still added.
					line = br.readLine();
					while (line != null) {
						String[] tokens = line.split("-");
						Path p = new Path();
						for (String t : tokens) {
							// contains matches any substring of "NSEW", so "" or "EW" also go to
							// addLed; Led.init then throws, because it accepts only a single
							// letter.
							if ("NSEW".contains(t)) {
								p.addLed(t);
							} else {
								String[] coords = t.split("[(,)]");
								if (coords.length < 3) break;
								int x = Integer.parseInt(coords[1]);
								int y = Integer.parseInt(coords[2]);
								p.add(x, y);
							}
						}
						allPaths.add(p);
						line = br.readLine();
					}
				} catch (Exception e) {
					Log.v(TAG, "Vector / leds parse error." + e);
				} finally {
					if (is != null) try { is.close(); } catch (IOException e) {}
				}
			}
			Log.v(TAG, "Created.");
        }

        @Override
        public void onDestroy() {
			Log.v(TAG, "Destroying...");
			super.onDestroy();
			// Removing the callback and the listener stops this engine from drawing or reacting
			// after destruction; the bitmap reference is only dropped, not recycled.
			mHandler.removeCallbacks(mDrawFrameCallback);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			Log.v(TAG, "Destroyed.");
			backgroundBmp = null;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
				Log.v(TAG, "Visibility ON.");
				// Fetching the preferences again here and calling drawFrame restarts the frame
				// loop, which keeps posting itself while mVisible is true.
				mPrefs = electrowp.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
				drawFrame();
            } else {
				Log.v(TAG, "Visibility OFF.");
                mHandler.removeCallbacks(mDrawFrameCallback);
            }

        }

		/**
		 * Only paths with a segment endpoint inside the visible window are drawn and react to
		 * touch. The window runs from xOfs to xOfs + mWidth in bitmap coordinates. A segment crossing
		 * the window with both endpoints outside it does not count.
		 */
		void recalcUsedPaths() {
			// pt1 is the top-left and pt2 the bottom-right corner, both inclusive. For example,
			// xOfs=240 on a 480x800 surface tests x from 240 to 720 and y from 0 to 800.
			Log.v(TAG, "Recalculating paths...");
			int usd = 0, all = 0;
			usedPaths.clear();
			PointF pt1 = new PointF(xOfs, 0);
			PointF pt2 = new PointF(mWidth + xOfs, mHeight);
			for (Path path : allPaths) {
				all++;
				if (path.isInside(pt1, pt2)) {
					usedPaths.add(path);
					usd++;
				}
			}
			Log.v(TAG, "All paths:" + all + ", used paths:" + usd);
		}
		
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			if (width != mWidth || height != mHeight) {
				mWidth = width;
				mHeight = height;
			}
			Log.v(TAG, "Surface mx=" + mWidth + " my=" + mHeight);
			// A counter of 1 makes the next frame draw with the old usedPaths and then recompute
			// them. On the first call usedPaths is empty, so that frame shows only the background.
			recalcUsedCounter = 1;
			drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
			Log.v(TAG, "Surface created.");
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
			Log.v(TAG, "Surface destroyed.");
            super.onSurfaceDestroyed(holder);
            // Clearing mVisible stops drawFrame from posting another frame.
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrameCallback);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			// Offsets are ignored until a bitmap exists, because its width bounds the scroll.
			if (backgroundBmp != null) {
				Log.v(TAG, "Offset x=" + xOffset + " y=" + yOffset + " xs=" + xStep + " ys=" + yStep + " xp=" + xPixels + " yp=" + yPixels);
				// xOfs returns to 0 unless both the build check and the move-screens setting pass.
				xOfs = 0;
				if ((Build.getBuild(getBaseContext()) == 2) && mMoveScreens) {
					// w is the bitmap width beyond the screen, and xOfs becomes the smaller of
					// w*xOffset and -xPixels. For example, with w=480 and xOffset=0.5,
					// xPixels=-240 gives 240, while xPixels=-200 gives 200.
					int w = backgroundBmp.getWidth() - (int) mWidth;
					if (w > 0 && xOffset != 0) {
						if (w * xOffset > -xPixels) xOfs = -xPixels; else xOfs = w * xOffset;
					}
					recalcUsedCounter = 50;
				}
			}
        }

        private final Runnable mDrawFrameCallback = new Runnable() {
            public void run() {
                drawFrame();
            }
        };

        /**
         * The canvas is unlocked even if drawing throws. The pending callback is removed before a
         * new one is posted, so calls from onSurfaceChanged or onVisibilityChanged never leave two
         * loops running.
         */
        void drawFrame() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawOneFrame(c);
				}
			} catch (Exception e) { Log.v(TAG, "Frame draw error: " + e); } //  Just unlock the canvas on error
            
            if (c != null) {
				try { holder.unlockCanvasAndPost(c); }
				catch (IllegalArgumentException e) { Log.v(TAG, "IllegalArgumentException on unlockCanvasAndPost()!!!"); }
            }
            mHandler.removeCallbacks(mDrawFrameCallback);
            if (mVisible) {
                // Each frame is posted 20 ms after the previous one finishes, so the real period
                // is 20 ms plus the drawing time.
                mHandler.postDelayed(mDrawFrameCallback, 20);
            }
        }

		void drawOneFrame(Canvas c) {
            c.save(); 
            c.translate(0, 0);
            Paint p = new Paint();
		    // The source window starts at xOfs and maps 1:1 onto the screen; paths subtract the
		    // same offset, so they stay aligned with the background.
		    Rect src = new Rect((int)xOfs,0,(int)(xOfs + mWidth),(int)mHeight);
		    Rect dst = new Rect(0,0,(int)mWidth,(int)(mHeight));
            if (backgroundBmp != null) c.drawBitmap(backgroundBmp, src, dst, p);
			// Each path draws its state and advances one step per frame, so speeds are in pixels
			// per frame.
			for (Path path : usedPaths)
				path.redraw(c, (int)xOfs, mCreationSpeed, mMinSpeed, mMaxSpeed, mShowVectors, mMarkStartStop);
            c.restore();
			// The counter is decremented after drawing, so a recalculation first affects the
			// following frame.
			if (recalcUsedCounter > 0) {
				recalcUsedCounter--;
				if (recalcUsedCounter == 0) {
					recalcUsedPaths();
				}
			}
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
		    // Only the initial press counts. Its x is moved into bitmap coordinates, and every
		    // used path within the touch radius restarts its bit.
		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
				PointF p = new PointF(event.getX() + xOfs, event.getY());
				Log.v(TAG, "Touched down " + p);
				for (Path path : usedPaths)
					path.onTouch(p, mMinSpeed, mMaxSpeed, mTouchRadius);
		    }
		    super.onTouchEvent(event);
		}
		
    }
    
    public class PointF {
		public float x, y;
		
		PointF() { x=0; y=0;}
		PointF(float _x, float _y) { x=_x; y=_y; }
		PointF(PointF p) { x=p.x; y=p.y; }
		/**
		 * Returns the squared distance with no square root; callers compare it against squared
		 * radii.
		 */
		float dist2(PointF p) { return sqr(x - p.x) + sqr(y - p.y); }
		/**
		 * The points match when they are less than 1 px apart on both axes.
		 */
		boolean equal(PointF p) { return (Math.abs(x - p.x) < 1 && Math.abs(y - p.y) < 1); }
		/**
		 * The corners may come in any order, and the edges are inclusive; equal x or y values fall
		 * into the else branches, which still test correctly.
		 */
		boolean isInside(PointF p1, PointF p2) {
			if (p1.x < p2.x) {
				if (p1.y < p2.y)
					return ((x >= p1.x) && (x <= p2.x) && (y >= p1.y) && (y <= p2.y)); // 11
				else
					return ((x >= p1.x) && (x <= p2.x) && (y >= p2.y) && (y <= p1.y)); // 10
			} else {
				if (p1.y < p2.y)
					return ((x >= p2.x) && (x <= p1.x) && (y >= p1.y) && (y <= p2.y)); // 01
				else
					return ((x >= p2.x) && (x <= p1.x) && (y >= p2.y) && (y <= p1.y)); // 00
			}
		}
		@Override
		public String toString() {
			return "(" + this.x + "," + this.y + ")";
		}
	}
	
	/**
	 * Draws a two-part marker reaching 8 px from a path end. Each part is a single point plus a
	 * 3x3 block, because the drawing loops include both rect edges. For "S" at (x,y), the first
	 * part covers rows y+1 to y+4 and the second rows y+5 to y+8.
	 */
	public class Led {
		PointF p1, p2;
		Rect r1, r2;
		int direction;
		boolean state = false;
		Paint pOn, pOff;
		private static final String TAG = "ElectroLED";
		
		Led() {}
		
		public void flip() {
			state = !state;
		}
		
		/**
		 * Only the exact strings "N", "S", "E" and "W" are accepted; anything else throws, which
		 * aborts the vector parse.
		 */
		public void init(float xx, float yy, String dir) throws Exception {
			p1 = new PointF();
			p2 = new PointF();
			int x = (int) xx;
			int y = (int) yy;
			if (dir.equals("S")) {
				p1.x = x; p1.y = y + 1;
				p2.x = x; p2.y = y + 8;
				r1 = new Rect(x - 1, y + 2, x + 1, y + 4);
				r2 = new Rect(x - 1, y + 5, x + 1, y + 7);
			} else if (dir.equals("N")) {
				p1.x = x; p1.y = y - 1;
				p2.x = x; p2.y = y - 8;
				r1 = new Rect(x - 1, y - 4, x + 1, y - 2);
				r2 = new Rect(x - 1, y - 7, x + 1, y - 5);
			} else if (dir.equals("W")) {
				p1.x = x - 1; p1.y = y;
				p2.x = x - 8; p2.y = y;
				r1 = new Rect(x - 4, y - 1, x - 2, y + 1);
				r2 = new Rect(x - 7, y - 1, x - 5, y + 1);
			} else if (dir.equals("E")) {
				p1.x = x + 1; p1.y = y;
				p2.x = x + 8; p2.y = y;
				r1 = new Rect(x + 2, y - 1, x + 4, y + 1);
				r2 = new Rect(x + 5, y - 1, x + 7, y + 1);
			} else {
				Log.v(TAG, "Init dir = ?????");
				throw new Exception("Led::init() error!");
			}
		}
		
		/**
		 * When state is true, the near part uses white and the far part red; otherwise the near
		 * part uses green and the far part white. Path passes paintCache[6], [5] and [7] for
		 * these.
		 */
		public void redraw(Canvas c, int xOffset, Paint white, Paint red, Paint green) {
			if (state) {
				pOn = white; pOff = red;
			} else {
				pOn = green; pOff = white;
			}
			c.drawPoint(p1.x - xOffset, p1.y, pOn);
			for (int x=r1.left; x<=r1.right; x++)
				for (int y=r1.top; y<=r1.bottom; y++)
					c.drawPoint(x - xOffset, y, pOn);
			c.drawPoint(p2.x - xOffset, p2.y, pOff);
			for (int x=r2.left; x<=r2.right; x++)
				for (int y=r2.top; y<=r2.bottom; y++)
					c.drawPoint(x - xOffset, y, pOff);
		}
	}
	
    public class Path {
		static final String TAG = "ElectroPath";
		public List<Segment> segments = new ArrayList<Segment>();
		/**
		 * direction is 1 when the bit moves from p0 to p1 in list order, -1 when it moves
		 * backwards, and 0 when the path is idle.
		 */
		int direction = 0;
		float speed = 0;
		/**
		 * Holds the fractional movement left over between frames; calcNext turns each whole unit
		 * into one step.
		 */
		float speedCumulative = 0;
		PointF current; // Current bit pos.
		PointF old; // Last bit pos.
		int numPoints = 0;
		/**
		 * segment is the list member the bit is on, while curSegment is used only while the path
		 * is being built.
		 */
		Segment segment = null;
		Segment curSegment;
		boolean atStart = false;
		boolean atEnd = false;
		Led startLed = null;
		Led endLed = null;
		String lastLedDir = null;
		
		Path() {}
		
		/**
		 * The first point only becomes the start, and it places a pending start LED there. Each
		 * later point forms a segment with a unit step (dx,dy). For (0,0) to (3,4), Kx=4/3 gives
		 * dx=0.6 and dy=0.8. A repeated point throws, and an x change under 0.9 is treated as
		 * vertical.
		 */
		void add(int x, int y) throws Exception {
			if (numPoints == 0) {
				old = new PointF(x, y);
				if (startLed != null) startLed.init(x, y, lastLedDir);
			} else {
				curSegment = new Segment();
				curSegment.p0 = old;
				curSegment.p1 = new PointF(x, y);
				curSegment.length = FloatMath.sqrt(curSegment.p0.dist2(curSegment.p1));
				float x0 = curSegment.p0.x;
				float y0 = curSegment.p0.y;
				float x1 = curSegment.p1.x;
				float y1 = curSegment.p1.y;
				if (x0 == x1 && y0 == y1) throw new Exception("Wrong vector!");
				if (Math.abs(x1 - x0) >= 0.9) {
					float Kx = (y1 - y0) / (x1 - x0); 
					curSegment.dx = Math.signum(x1 - x0) / FloatMath.sqrt(1 + sqr(Kx));
					curSegment.dy = curSegment.dx * Kx;
				} else { // vertical segment
					curSegment.dy = Math.signum(y1 - y0);
					curSegment.dx = 0;
				}
				old = curSegment.p1;
				segments.add(new Segment(curSegment));
			}
			numPoints++;
		}
		
		/**
		 * Before any point exists, the start LED is created and its direction stored, and init
		 * waits for the first add. After points exist, the end LED is placed at the last point
		 * added.
		 */
		void addLed(String dir) throws Exception {
			if (numPoints == 0) {
				startLed = new Led();
				lastLedDir = dir;
			} else {
				endLed = new Led();
				endLed.init(curSegment.p1.x, curSegment.p1.y, dir);
			}
		}
		
		boolean isInside(PointF pt1, PointF pt2) {
			for (Segment seg : segments)
				if (seg.isInside(pt1, pt2)) return true;
			return false;
		}
		
		/**
		 * Projects p onto each segment in order and clamps t to the ends. The first segment with
		 * squared distance under r squared wins, and the bit starts there. Beyond p0 it is forced
		 * forward, and beyond p1 backward. For segment (0,0)-(10,0), p=(4,3) and r=5, t=0.4 and
		 * np=(4,0), so d2=9<25.
		 */
		boolean activateIfNear(PointF p, int r, int dir, float spd) {
			for (Segment seg : segments) {
				PointF p0 = new PointF(seg.p0);
				PointF p1 = new PointF(seg.p1);
				int d = dir;
				PointF np = new PointF(0, 0);
				
				float l2 = p0.dist2(p1);
				float d2;
				
				if (p0.equal(p1))
					d2 = p0.dist2(p1);
				else {
					float t = ((p.x - p0.x) * (p1.x - p0.x) + (p.y - p0.y) * (p1.y - p0.y)) / l2;
					if (t < 0.0) {
						np = new PointF(p0); d2 = p.dist2(p0);
						d = 1;
					} else if (t > 1.0) {
						np = new PointF(p1); d2 = p.dist2(p1);
						d = -1;
					} else {
						np = new PointF(p0.x + (p1.x - p0.x) * t, p0.y + (p1.y - p0.y) * t);
						d2 = p.dist2(np);
					}
				}
				
				if (d2 < sqr(r)) {
					direction = 0;
					segment = seg;
					// old equals current, so the trail dot starts on the head.
					current = new PointF(np);
					old = new PointF(current);
					speed = spd;
					speedCumulative = 0;
					if (d > 0) direction = 1; else direction = -1;
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Starts at the first point going forward or the last point going backward, with r=2. It
		 * needs at least one segment; the atStart or atEnd flag lets redraw flip the matching LED.
		 */
		boolean activate(int dir, float spd) {
			PointF p;
			if (dir > 0) {
				p = new PointF(segments.get(0).p0);
				atStart = true;
			}
			else {
				p = new PointF(segments.get(segments.size() - 1).p1);
				atEnd = true;
			}
			return activateIfNear(p, 2, dir, spd);
		}
		
		boolean isActive() {
			return (direction != 0);
		}
		
		PointF getCurrent() {
			return current;
		}
		
		/**
		 * Adds speed each frame and takes one unit step per whole unit. With speed 1.6, the first
		 * frame steps once, leaving 0.6; the second reaches 2.2 and steps twice, leaving 0.2. A
		 * bit within 1 px of a segment end jumps to the next segment's start. At the last end it
		 * sets a flag and stops.
		 */
		void calcNext() {
			if (direction == 0) {
				atStart = false;
				atEnd = false;
			} else {
				speedCumulative += speed;
				old = new PointF(current);
				while (speedCumulative > 1.0) {
					speedCumulative -= 1.0;
					PointF endPoint;
					if (direction > 0) endPoint = new PointF(segment.p1);
					else endPoint = new PointF(segment.p0);
					if (current.equal(endPoint)) {
						int idx = segments.indexOf(segment);
						if ((direction > 0) && (idx < (segments.size() - 1))) {
							segment = segments.get(idx + 1);
							current = new PointF(segment.p0);
						} else if ((direction < 0) && (idx >= 1)) {
							segment = segments.get(idx - 1);
							current = new PointF(segment.p1);
						} else {
							// Path ended - deactivate
							if (direction == 1) atEnd = true; else atStart = true;
							direction = 0;
							break;
						}
					}
					atStart = false;
					atEnd = false;
					if (direction > 0) {
						current.x += segment.dx;
						current.y += segment.dy;
					} else {
						current.x -= segment.dx;
						current.y -= segment.dy;
					}
				}
			}
		}
		
		/**
		 * Scales the setting values by 0.08, so a range of 20-50 gives a uniform speed in [1.6,
		 * 4.0). If the minimum is at least the maximum, the speed is fixed at the minimum;
		 * non-positive results become 0.1.
		 */
		float pickRandomSpeed(int minSpeed, int maxSpeed) {
			float minS = (float) minSpeed * 8 / 100;
			float maxS = (float) maxSpeed * 8 / 100;
			float speed;
			if (minS >= maxS) speed = minS;
			else speed = minS + (float) ((maxS - minS) * Math.random());
			if (speed <= 0) speed = 0.1f;
			return speed;
		}
		
		int pickRandomDir() {
			return Math.random() > 0.5 ? 1 : -1;
		}
		
		/**
		 * An idle path starts a bit with chance 1/((101-creationSpeed)*10) per frame. That is
		 * 1/960 at 5 and 1/10 at 100. LEDs are drawn every frame, and they flip whenever a start
		 * or end flag is set.
		 */
		public void redraw(Canvas c, int xOffset, int creationSpeed, int minSpeed, int maxSpeed, boolean showVectors, boolean markStartStop) {
			if (showVectors) for (Segment seg: segments)
				c.drawLine(seg.p0.x-xOffset, seg.p0.y, seg.p1.x-xOffset, seg.p1.y, paintCache[4]);
            if (isActive()) {
				c.drawPoint(old.x-xOffset, old.y, paintCache[2]);
				c.drawPoint(current.x-xOffset, current.y, paintCache[1]);
				calcNext();
				if (atStart || atEnd) {
					if (markStartStop) c.drawCircle(current.x-xOffset, current.y, 3, paintCache[3]);
					if (atStart && (startLed != null)) startLed.flip();
					if (atEnd && (endLed != null)) endLed.flip();
				}
			} else if (Math.random() < 1.0 / ((101 - creationSpeed) * 10.0)) {
				float speed = pickRandomSpeed(minSpeed, maxSpeed);
				int dir = pickRandomDir();
				if (activate(dir, speed)) {
					if (markStartStop) c.drawCircle(current.x-xOffset, current.y, 3, paintCache[3]);
					if (atStart && (startLed != null)) startLed.flip();
					if (atEnd && (endLed != null)) endLed.flip();
				}
			}
			if (startLed != null) startLed.redraw(c, xOffset, paintCache[6], paintCache[5], paintCache[7]);
			if (endLed != null) endLed.redraw(c, xOffset, paintCache[6], paintCache[5], paintCache[7]);
		}
		
		/**
		 * The bit restarts even when the path is already active; activateIfNear may replace the
		 * random direction when the touch lies past an end.
		 */
		public void onTouch(PointF p, int minSpeed, int maxSpeed, int touchRadius) {
			int dir = pickRandomDir();
			float speed = pickRandomSpeed(minSpeed, maxSpeed);
			activateIfNear(p, touchRadius, dir, speed);
		}

		@Override
		public String toString() {
			String x = "[" + segments.size() + "]:";
			for (Segment seg: segments)
				x += seg + "-";
			return x;
		}
	}
    
    public class Segment {
		PointF p0;
		PointF p1;
		float length;
		float dx, dy;
		
		Segment() { p0=null; p1=null; length = 0; dx = 0; dy = 0; }
		/**
		 * The endpoints are copied, so changing a copy's points leaves the original segment
		 * unchanged.
		 */
		Segment(Segment s) { p0 = new PointF(s.p0); p1 = new PointF(s.p1); length = s.length; dx = s.dx; dy = s.dy; }
		public boolean contains(PointF p) {
			if ((p1.x > p0.x) && (p.x < p0.x) && (p.x > p1.x)) return false;
			if ((p1.x < p0.x) && (p.x > p0.x) && (p.x < p1.x)) return false;
			if ((p1.y > p0.y) && (p.y < p0.y) && (p.y > p1.y)) return false;
			if ((p1.y < p0.y) && (p.y > p0.y) && (p.y < p1.y)) return false;
			return true;
		}
		boolean isInside(PointF pt1, PointF pt2) {
			return (p0.isInside(pt1, pt2) || p1.isInside(pt1, pt2));
		}
		@Override
		public String toString() {
			return "[" + p0 + ":" + p1 + " dx=" + dx + " dy=" + dy + "]";
		}
	}
    
	/**
	 * Shared by PointF distances, the touch radius test and the slope normalisation in Path.add.
	 */
	float sqr(float x) { return x * x; }
	
}
