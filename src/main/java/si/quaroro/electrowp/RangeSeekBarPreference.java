/*
 * Provides a preference that edits a min-max integer range with a RangeSeekBar and stores it as
 * one string such as "20-50". The constructor reads the starting range and unit labels from XML
 * attributes and builds one seek bar for the preference's lifetime. onCreateView inflates the row
 * layout, onBindView moves that single seek bar into the row's container, and updateView fills the
 * labels. When the user moves the seek bar, the change listener can accept or reject the new
 * range; an accepted range updates mCurrentValue, the status text and the stored string.
 * onSetInitialValue replaces mCurrentValue with the stored string or the default string.
 */
package si.quaroro.electrowp;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * RangeSeekBar Preference Class
 *
 */
public class RangeSeekBarPreference extends Preference implements RangeSeekBar.OnRangeSeekBarChangeListener {

	/**
	 * Fixes the Pair to two Integers, so a range passes through callChangeListener as one object.
	 */
	public static class IntPair extends Pair<Integer,Integer> {
		public IntPair(int first, int second) {
			super(first,second);
		}
	}

	private final String TAG = getClass().getName();

	private static final String ANDROIDNS = "http://schemas.android.com/apk/res/android";
	private static final String QUARORO = "http://schemas.android.com/apk/res/si.quaroro.electrowp";

	private static final int DEFAULT_MIN_VALUE = 10;
	private static final int DEFAULT_MAX_VALUE = 90;

    // Local data
    private RangeSeekBar mSeekBar;
	private TextView mStatusText;

    private String mUnitsLeft = "";
    private String mUnitsRight = "";

	/**
	 * The current range as (min, max): first set from XML in the constructor, then replaced by
	 * onSetInitialValue and by accepted seek bar changes.
	 */
	private IntPair mCurrentValue;

    public RangeSeekBarPreference(Context context, AttributeSet attrs) {
    	super(context,attrs);
    	initPreference(context,attrs);
    }

    public RangeSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPreference(context,attrs);
    }

    /**
     * Falls back to defaultValue only when the attribute is missing; an empty string given in XML
     * is returned as it is.
     */
    private String getAttributeStringValue(AttributeSet attrs, String namespace, String name, String defaultValue) {
    	String value = attrs.getAttributeValue(namespace, name);

    	if ( value == null ) {
			value = defaultValue;
		}

    	return value;
    }

    /**
     * Min comes from the app namespace and max from the android namespace, defaulting to 10 and
     * 90. A shared "units" attribute is the default for both labels, so unitsLeft or unitsRight
     * can each override it.
     */
    private void setValuesFromXml(AttributeSet attrs) {
		mCurrentValue = new IntPair(
				attrs.getAttributeIntValue(QUARORO, "min", DEFAULT_MIN_VALUE),
				attrs.getAttributeIntValue(ANDROIDNS, "max", DEFAULT_MAX_VALUE)
		);

    	// Read parameters from attributes
		String units = getAttributeStringValue( attrs, QUARORO, "units", "" );

    	mUnitsLeft = getAttributeStringValue( attrs, QUARORO, "unitsLeft", units );
    	mUnitsRight = getAttributeStringValue( attrs, QUARORO, "unitsRight", units );
    }

    private void initPreference(Context context, AttributeSet attrs) {

		setValuesFromXml(attrs);

		// The seek bar is created once per preference and reused on every rebind; its selection is
		// seeded from the XML range before any row is shown.
		mSeekBar = new RangeSeekBar(context,attrs);
		mSeekBar.setSelectedMinValue(mCurrentValue.first);
		mSeekBar.setSelectedMaxValue(mCurrentValue.second);
		mSeekBar.setOnRangeSeekBarChangeListener(this);
    }

    @Override 
    protected View onCreateView(ViewGroup parent) {

        // Stays null if inflation or the cast to RelativeLayout fails; the error is only logged.
        RelativeLayout layout = null;

        try {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
            layout = (RelativeLayout)inflater
                    .inflate(R.layout.range_seek_bar_preference, parent, false);
        }
        catch(Exception e)
        {
            Log.e(TAG, "Error creating seek bar preference", e);
        }

        return layout;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        try {
            ViewParent oldContainer = mSeekBar.getParent();
            ViewGroup newContainer = (ViewGroup) view.findViewById(R.id.seekBarPrefBarContainer);

            // A reused row already holds the seek bar, so nothing moves. Otherwise the bar must
            // leave its old parent first, because a view that has a parent cannot be added to
            // another. The new container is then emptied so it holds only this bar.
            if (oldContainer != newContainer) {
    			if (oldContainer != null) {
    				((ViewGroup) oldContainer).removeView(mSeekBar);
    			}

    			newContainer.removeAllViews();
    			newContainer.addView(mSeekBar, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        catch(Exception ex) {
        	Log.e(TAG, "Error binding view: " + ex.toString());
        }

        // Runs even when moving the seek bar failed, so the labels still get filled.
        updateView(view);
    }

    /**
     * Update a SeekBarPreference view with our current state
     * @param view
     */
    protected void updateView(View view) {

        // Assumes view is the RelativeLayout from onCreateView; a failed cast or a missing child
        // is logged and skips the rest of the updates.
        try {
            RelativeLayout layout = (RelativeLayout) view;

    		// Kept in a field so onRangeSeekBarValuesChanged can refresh it later; it is set only
    		// once a row has been bound.
    		mStatusText = (TextView)layout.findViewById(R.id.seekBarPrefValue);

    		mStatusText.setText(String.valueOf(mCurrentValue.first) + " - " + String.valueOf(mCurrentValue.second));
    		mStatusText.setMinimumWidth(60);

    		mSeekBar.setSelectedMinValue(mCurrentValue.first);
    		mSeekBar.setSelectedMaxValue(mCurrentValue.second);

            TextView unitsRight = (TextView)layout.findViewById(R.id.seekBarPrefUnitsRight);
            unitsRight.setText(mUnitsRight);

            TextView unitsLeft = (TextView)layout.findViewById(R.id.seekBarPrefUnitsLeft);
            unitsLeft.setText(mUnitsLeft);
        }
        catch(Exception e) {
            Log.e(TAG, "Error updating seek bar preference", e);
        }
        
    }

    /**
     * Builds the stored form, e.g. (20, 50) becomes "20-50".
     */
    public static String intPairToString(IntPair value) {
    	return String.valueOf(value.first)+"-"+String.valueOf(value.second);
	}

    /**
     * Splits on "-": "20-50" gives (20, 50). If a part is missing or is not a number, parsing
     * stops and the defaults stay, so "abc" gives (0, 100) and "30" gives (30, 100).
     */
    public static IntPair stringToIntPair(String s) {
    	String[] parts = s.split("-");

		int minVal = 0, maxVal = 100;

		try {
			minVal = Integer.parseInt(parts[0]);
			maxVal = Integer.parseInt(parts[1]);
		} catch ( Exception e ) { }

		return new IntPair(minVal,maxVal);
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, int minValue, int maxValue) {
		IntPair newValue = new IntPair(minValue,maxValue);
    	// The owner can veto the new range here; it receives the IntPair, not the string.
    	if ( ! callChangeListener(newValue) ) {
    		// rejected by the change listener: restore the previous selection
			rangeSeekBar.setSelectedMinValue(mCurrentValue.first);
			rangeSeekBar.setSelectedMaxValue(mCurrentValue.second);
    	} else {
			// accepted value
			mCurrentValue = newValue;
			// Uses the same "min-max" form that stringToIntPair reads back in onSetInitialValue.
			String valString = intPairToString(mCurrentValue);
			mStatusText.setText(valString);
			persistString(valString);
		}
    }
    
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		
		// One attribute holds both bounds, in the stored form, e.g. "20-50".
		return ta.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		if (restoreValue) {
			// Falls back to "0-100" when nothing has been stored yet.
			String s = getPersistedString("0-100");

			mCurrentValue = stringToIntPair(s);
		}
    	else {

			// defaultValue is the string from onGetDefaultValue; it is written to storage at once,
			// so later restores read it back.
			String defaultString = (String)defaultValue;
			persistString(defaultString);

			mCurrentValue = stringToIntPair(defaultString);
    	}
    }    
}
