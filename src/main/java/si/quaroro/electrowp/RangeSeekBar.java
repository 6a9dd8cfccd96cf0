package si.quaroro.electrowp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs selecting a pair of values in the range 0 to 100. The listener is
 * told the new pair when a dragged thumb is released.
 */
public class RangeSeekBar extends View {

	public interface OnRangeSeekBarChangeListener {
		void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, int minValue, int maxValue);
	}

	private static final int RANGE_MIN = 0;
	private static final int RANGE_MAX = 100;

	private final Bitmap thumbNormal;
	private final Bitmap thumbPressed;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int selectedMin = RANGE_MIN;
	private int selectedMax = RANGE_MAX;
	// 0 when no thumb is dragged, -1 for the lower thumb and 1 for the upper one.
	private int pressedThumb = 0;
	private OnRangeSeekBarChangeListener listener;

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumbNormal = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_normal);
		thumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.seek_thumb_pressed);
		paint.setStrokeWidth(4);
	}

	public void setSelectedMinValue(int value) {
		selectedMin = value;
		invalidate();
	}

	public void setSelectedMaxValue(int value) {
		selectedMax = value;
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener l) {
		listener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, thumbNormal.getHeight());
	}

	/** Screen x of a value; half a thumb is kept free at each end. */
	private float valueToX(int value) {
		float half = thumbNormal.getWidth() / 2f;
		return half + (getWidth() - 2 * half) * (value - RANGE_MIN) / (RANGE_MAX - RANGE_MIN);
	}

	private int xToValue(float x) {
		float half = thumbNormal.getWidth() / 2f;
		int value = Math.round(RANGE_MIN + (x - half) * (RANGE_MAX - RANGE_MIN) / (getWidth() - 2 * half));
		return Math.max(RANGE_MIN, Math.min(RANGE_MAX, value));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setColor(0xFF808080);
		canvas.drawLine(valueToX(RANGE_MIN), y, valueToX(RANGE_MAX), y, paint);
		paint.setColor(0xFF33B5E5);
		canvas.drawLine(valueToX(selectedMin), y, valueToX(selectedMax), y, paint);
		drawThumb(canvas, selectedMin, pressedThumb < 0);
		drawThumb(canvas, selectedMax, pressedThumb > 0);
	}

	private void drawThumb(Canvas canvas, int value, boolean pressed) {
		Bitmap thumb = pressed ? thumbPressed : thumbNormal;
		canvas.drawBitmap(thumb, valueToX(value) - thumb.getWidth() / 2f, (getHeight() - thumb.getHeight()) / 2f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int value = xToValue(event.getX());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressedThumb = Math.abs(value - selectedMin) <= Math.abs(value - selectedMax) ? -1 : 1;
			// Both thumbs at one value: a press beyond them takes the thumb on that side.
			if (selectedMin == selectedMax && value > selectedMax) pressedThumb = 1;
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb < 0) selectedMin = Math.min(value, selectedMax);
			if (pressedThumb > 0) selectedMax = Math.max(value, selectedMin);
			break;
		case MotionEvent.ACTION_UP:
			if (pressedThumb != 0 && listener != null)
				listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax);
			pressedThumb = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			pressedThumb = 0;
			break;
		}
		invalidate();
		return true;
	}
}
