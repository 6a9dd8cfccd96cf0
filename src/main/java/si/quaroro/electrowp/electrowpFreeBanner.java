/*
 * Shows a dialog over a preference activity, promoting the paid edition. onCreate builds the
 * dialog with text and an icon and shows it. Its OK button dismisses the dialog and opens the paid
 * app's store page. onDestroy dismisses the dialog and unregisters the preference listener, while
 * the other callbacks only log.
 */
package si.quaroro.electrowp;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class electrowpFreeBanner extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

	public static final String TAG = "ElectroWpFree";

	/**
	 * Held as a field so onDestroy can dismiss it; otherwise its window would leak if the activity
	 * is destroyed while the dialog is showing.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle icicle)
	{

		super.onCreate(icicle);

			Log.v(TAG, "Created");

		dialog=new Dialog(this);
		dialog.setContentView(R.layout.electrowp_free);
		dialog.setTitle("FREE VERSION");
		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText("This is a free,  fully functional version.\nPlease support us by choosing paid version!\nYou will get:\n- more LIVEBITS :) !\n- touch to spin livebits!\n- multiple homescreen support\n- 4 color themes\n- livebits color & size costumization\n- touchable livebits!\nand more...\nChoose best electro live wallpaper on Google Play!");		
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		image.setImageResource(R.drawable.ikona);

		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before leaving, so the dialog is no longer showing when the user comes
				// back to this activity.
				dialog.dismiss();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=si.quaroro.electrowpfull"));
				startActivity(browserIntent);
			}
		});		
		
		dialog.show();
		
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
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		dialog.dismiss();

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
