/*
 * Draws a horizontal bar with two round thumbs and lets a drag pick a sub-range between a fixed
 * minimum and maximum. Both thumbs are stored as fractions from 0 to 1 of the range. The getters
 * round these back to the bar's number type, the setters clamp into them, and drawing and touch
 * map them to pixels inside a thumbRadius margin at each end. A touch takes the nearer thumb and
 * moves it without passing the other. The listener hears only when a rounded value changes, and
 * the filled part takes its colour from the sex stored in AppPreferences.
 */
package ru.drarira.vksecrets.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import ru.drarira.vksecrets.preferences.AppPreferences;
import ru.drarira.vksecrets.view.activity.base.BaseActivity;

/**
 * A bar with two thumbs that picks a range between a fixed min and max (the search filter's age).
 * Values are whole steps of the bar's number type (Integer for the ages). The selected part is
 * coloured after the sex chosen in the filter (AppPreferences.getSexType: 1 female, else male).
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int COLOR_MALE = Color.parseColor("#4A76A8");
    private static final int COLOR_FEMALE = Color.parseColor("#D81B60");
    private static final int COLOR_TRACK = Color.parseColor("#BDBDBD");

    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    /**
     * Bounds as doubles, so the mapping to fractions works the same for any Number subtype.
     */
    private final double absoluteMin;
    private final double absoluteMax;

    /**
     * Selected positions as fractions of the range: 0 is absoluteMin and 1 is absoluteMax. The
     * setters and touch handling keep normalizedMinValue no greater than normalizedMaxValue.
     */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    private int activeColor = COLOR_MALE;

    // 0 none, 1 the min thumb, 2 the max thumb
    private int pressedThumb = 0;

    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMin = absoluteMinValue.doubleValue();
        absoluteMax = absoluteMaxValue.doubleValue();
        thumbRadius = BaseActivity.convertDpToPixel(12, context);
        lineHeight = BaseActivity.convertDpToPixel(4, context);
        setFocusable(true);
        updateColor();
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Takes the colour of the sex chosen in the filter.
     */
    public void updateColor() {
        activeColor = AppPreferences.getSexType(getContext()) == 1 ? COLOR_FEMALE : COLOR_MALE;
        invalidate();
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    /**
     * A value outside the bar's range is shown at the nearest end.
     */
    public void setSelectedMinValue(T value) {
        // Limited by the max thumb so the thumbs cannot cross; valueToNormalized has already
        // limited the value to 0..1.
        normalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value), normalizedMaxValue));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue));
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // Rounds to a whole step. With bounds 14 and 80, fraction 0.5 gives 14 + 0.5 * 66 = 47,
        // and 0.51 gives 47.66, which rounds to 48.
        double v = Math.round(absoluteMin + normalized * (absoluteMax - absoluteMin));
        if (absoluteMinValue instanceof Long) return (T) Long.valueOf((long) v);
        if (absoluteMinValue instanceof Double) return (T) Double.valueOf(v);
        if (absoluteMinValue instanceof Float) return (T) Float.valueOf((float) v);
        if (absoluteMinValue instanceof Short) return (T) Short.valueOf((short) v);
        if (absoluteMinValue instanceof Byte) return (T) Byte.valueOf((byte) v);
        // Integer is the fallback for any Number type not matched above.
        return (T) Integer.valueOf((int) v);
    }

    private double valueToNormalized(T value) {
        // Equal bounds would divide by zero, so every value maps to the left end.
        if (absoluteMax == absoluteMin) return 0d;
        return Math.max(0d, Math.min(1d, (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin)));
    }

    private float normalizedToScreen(double normalized) {
        // Leaves thumbRadius at each end so a thumb at 0 or 1 is drawn whole. For example, width
        // 400 px, radius 30 px and fraction 0.25 give 30 + 0.25 * 340 = 115.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout, or when the view is narrower than two thumbs, the usable width is not
        // positive, so the left end is returned instead of dividing.
        if (width <= 0) return 0d;
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a width constraint a 200 dp default is used; under AT_MOST or EXACTLY the given
        // size is taken.
        int width = (int) BaseActivity.convertDpToPixel(200, getContext());
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // The default height fits a whole thumb plus 8 dp; only an EXACTLY height overrides it.
        int height = (int) (thumbRadius * 2 + BaseActivity.convertDpToPixel(8, getContext()));
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_TRACK);
        // The grey track is drawn across the whole usable width first; the coloured part between
        // the thumbs is then drawn over it.
        canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);

        paint.setColor(activeColor);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);
        // A pressed thumb is drawn at full radius, an idle one at 80% of it.
        canvas.drawCircle(minX, centerY, pressedThumb == 1 ? thumbRadius : thumbRadius * 0.8f, paint);
        canvas.drawCircle(maxX, centerY, pressedThumb == 2 ? thumbRadius : thumbRadius * 0.8f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float x = event.getX();
                float minDistance = Math.abs(x - normalizedToScreen(normalizedMinValue));
                // Example: both thumbs at x 200 and a touch at 190 give equal distances of 10 with
                // x left of them, so the min thumb is taken.
                float maxDistance = Math.abs(x - normalizedToScreen(normalizedMaxValue));
                // On equal distance the thumb that can still move that way is taken.
                if (minDistance < maxDistance || (minDistance == maxDistance && x < normalizedToScreen(normalizedMinValue))) {
                    pressedThumb = 1;
                } else {
                    pressedThumb = 2;
                }
                // Stops a scrolling parent from taking over the drag; this is released again on up
                // or cancel.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // The chosen thumb jumps to the touch point at once, not only on the first move.
                trackTouch(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves that arrive with no thumb chosen by a down event change nothing.
                if (pressedThumb != 0) trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = 0;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void trackTouch(float x) {
        // Rounded values before the move, compared afterwards so the listener is told only when a
        // whole step changes.
        T oldMin = getSelectedMinValue();
        T oldMax = getSelectedMaxValue();
        double normalized = screenToNormalized(x);
        if (pressedThumb == 1) {
            // The min thumb stops at the max thumb and the max thumb at the min thumb, so they may
            // meet but never cross.
            normalizedMinValue = Math.min(normalized, normalizedMaxValue);
        } else {
            normalizedMaxValue = Math.max(normalized, normalizedMinValue);
        }
        invalidate();
        T newMin = getSelectedMinValue();
        T newMax = getSelectedMaxValue();
        if (listener != null && (!newMin.equals(oldMin) || !newMax.equals(oldMax))) {
            listener.onRangeSeekBarValuesChanged(this, newMin, newMax);
        }
    }
}
