/*
 * Shows the settings screen from the electrowp_settings XML, stored in the preferences file named
 * by electrowp.SHARED_PREFS_NAME. The activity registers itself for preference changes in onCreate
 * and unregisters in onDestroy; its callbacks only log.
 */
package si.quaroro.electrowp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

public class electrowpSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

	public static final String TAG = "ElectroWpPrefs";

	@Override
	protected void onCreate(Bundle icicle)
	{

		super.onCreate(icicle);

		// The file name must be set before addPreferencesFromResource, so the inflated preferences
		// read and write that file rather than the default one.
		getPreferenceManager().setSharedPreferencesName(electrowp.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.electrowp_settings);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

			Log.v(TAG, "Created");

	}

	@Override
	protected void onResume()
	{
		super.onResume();
			Log.v(TAG, "Resumed");
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate, so the preferences file keeps no reference to a
		// destroyed activity.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
			Log.v(TAG, "Destroyed");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
			Log.v(TAG, "Changed");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
			Log.v(TAG, "Result request=" + requestCode + " result=" + resultCode);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
			Log.v(TAG, "LIST ITEM CLICK");
	}

}
