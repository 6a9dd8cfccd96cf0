package si.quaroro.electrowp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("electrowpsettings", 0);
	}

	private static electrowpSettings openSettings() {
		return Robolectric.buildActivity(electrowpSettings.class).setup().get();
	}

	/** The row that the settings list shows for a preference, laid out 320 wide. */
	private static View row(PreferenceActivity activity, String key) {
		View row = activity.findPreference(key).getView(null, activity.getListView());
		row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		return row;
	}

	private static View bar(View row) {
		return ((ViewGroup) row.findViewById(R.id.seekBarPrefBarContainer)).getChildAt(0);
	}

	private static void drag(View bar, float from, float to) {
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsListAndStoreTheChoices() {
		electrowpSettings activity = openSettings();
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < activity.getPreferenceScreen().getPreferenceCount(); i++)
			keys.add(activity.getPreferenceScreen().getPreference(i).getKey());
		assertEquals(Arrays.asList("electrowp_background", "electrowp_bitscolor", "electrowp_creation_speed",
				"electrowp_bits_speed", "electrowp_bits_size", "electrowp_markstartstop",
				"electrowp_markvectorized", "electrowp_movescreens"), keys);

		((ListPreference) activity.findPreference("electrowp_background")).setValue("3");
		((ListPreference) activity.findPreference("electrowp_bitscolor")).setValue("5");
		View speed = row(activity, "electrowp_creation_speed");
		assertEquals("5", text(speed, R.id.seekBarPrefValue));
		drag(bar(speed), 0, bar(speed).getWidth() / 2f);
		assertEquals("50", text(speed, R.id.seekBarPrefValue));
		assertEquals("3", prefs().getString("electrowp_background", null));
		assertEquals("5", prefs().getString("electrowp_bitscolor", null));
		assertEquals(50, prefs().getInt("electrowp_creation_speed", -1));
	}

	@Test
	public void aChangeReloadsTheRunningEngine() {
		electrowp service = Robolectric.setupService(electrowp.class);
		electrowp.ElectroEngine engine = (electrowp.ElectroEngine) service.onCreateEngine();
		electrowpSettings activity = openSettings();
		((ListPreference) activity.findPreference("electrowp_background")).setValue("3");
		((ListPreference) activity.findPreference("electrowp_bitscolor")).setValue("4");
		assertEquals(R.drawable.pic3a, engine.loadedPicId);
		assertEquals(0xFF00FF00, service.paintCache[1].getColor());
		Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		engine.drawOneFrame(new Canvas(frame));
		assertEquals(0xFF3C1450, frame.getPixel(5, 460));
	}

	@Test
	public void rangeDragIsStoredUnlessTheListenerVetoesIt() {
		electrowpSettings activity = openSettings();
		View row = row(activity, "electrowp_bits_speed");
		View bar = bar(row);
		assertEquals("20 - 20", text(row, R.id.seekBarPrefValue));
		assertEquals("%", text(row, R.id.seekBarPrefUnitsRight));

		// Pressing beyond the two thumbs takes the upper one.
		drag(bar, bar.getWidth(), bar.getWidth() / 2f);
		assertEquals("20-50", prefs().getString("electrowp_bits_speed", null));
		assertEquals("20-50", text(row, R.id.seekBarPrefValue));

		final List<Object> offered = new ArrayList<Object>();
		activity.findPreference("electrowp_bits_speed").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				offered.add(newValue);
				return false;
			}
		});
		// The lower thumb stops at the upper one.
		drag(bar, 0, bar.getWidth());
		assertEquals(new RangeSeekBarPreference.IntPair(50, 50), offered.get(0));
		assertEquals("20-50", prefs().getString("electrowp_bits_speed", null));
		assertEquals(20, (int) ReflectionHelpers.getField(bar, "selectedMin"));
	}

	@Test
	public void storedRangeIsRestoredAndReadBack() {
		prefs().edit().putString("electrowp_bits_size", "40-70").commit();
		assertEquals("40 - 70", text(row(openSettings(), "electrowp_bits_size"), R.id.seekBarPrefValue));

		RangeSeekBarPreference.IntPair pair = RangeSeekBarPreference.stringToIntPair(
				RangeSeekBarPreference.intPairToString(new RangeSeekBarPreference.IntPair(15, 85)));
		assertEquals(new RangeSeekBarPreference.IntPair(15, 85), pair);
		assertEquals(new RangeSeekBarPreference.IntPair(0, 100), RangeSeekBarPreference.stringToIntPair("abc"));
		assertEquals(new RangeSeekBarPreference.IntPair(25, 100), RangeSeekBarPreference.stringToIntPair("25"));
	}

	@Test
	public void xmlDefaultRangeIsStoredOnFirstStart() {
		electrowpSettings activity = openSettings();
		activity.getPreferenceScreen().addPreference(new RangeSeekBarPreference(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.key, "electrowp_default_range")
				.addAttribute(android.R.attr.defaultValue, "30-60").build()));
		assertEquals("30-60", prefs().getString("electrowp_default_range", null));
		assertEquals("30 - 60", text(row(activity, "electrowp_default_range"), R.id.seekBarPrefValue));
	}

	@Test
	public void freeBannerShowsItsDialogAndOkOpensTheListing() {
		electrowpFreeBanner activity = Robolectric.buildActivity(electrowpFreeBanner.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(R.id.text)).getText().toString().startsWith("This is a free"));
		assertNotNull(((ImageView) dialog.findViewById(R.id.image)).getDrawable());
		Button ok = (Button) dialog.findViewById(R.id.dialogButtonOK);
		assertEquals("OK", ok.getText().toString());

		ok.performClick();
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("si.quaroro.electrowpfull", intent.getData().getQueryParameter("id"));
	}
}
