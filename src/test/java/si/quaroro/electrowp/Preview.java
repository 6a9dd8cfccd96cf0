package si.quaroro.electrowp;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the part that Android does for the wallpaper (`mvn -B test -Dtest=Preview`).
 * Plain `mvn test` leaves it out. Saves target/preview.png and target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Preview {

	@Test
	public void run() throws Exception {
		electrowp service = Robolectric.setupService(electrowp.class);
		electrowp.ElectroEngine engine = (electrowp.ElectroEngine) service.onCreateEngine();
		DisplayMetrics metrics = service.getResources().getDisplayMetrics();
		int width = metrics.widthPixels, height = metrics.heightPixels;
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, width, height);
		engine.onVisibilityChanged(true);

		Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		for (int i = 0; i < 3000; i++) engine.drawOneFrame(canvas);
		save(frame, "target/preview.png");
		System.out.println("Picture " + engine.backgroundBmp.getWidth() + "x" + engine.backgroundBmp.getHeight()
				+ ", paths loaded " + engine.allPaths.size() + ", used " + engine.usedPaths.size());

		// The settings activity that the wallpaper's description names.
		XmlResourceParser xml = service.getResources().getXml(si.quaroro.electrowpfree.R.xml.electrowp);
		while (xml.next() != XmlResourceParser.START_TAG) { }
		String settings = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "settingsActivity");
		Robolectric.buildActivity(Class.forName(settings).asSubclass(Activity.class)).setup();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		dialog.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		dialog.layout(0, 0, dialog.getMeasuredWidth(), dialog.getMeasuredHeight());
		Bitmap shot = Bitmap.createBitmap(dialog.getWidth(), dialog.getHeight(), Bitmap.Config.ARGB_8888);
		dialog.draw(new Canvas(shot));
		save(shot, "target/settings.png");
		System.out.println("Settings " + settings + " saved to target/settings.png");
	}

	private static void save(Bitmap bitmap, String file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
