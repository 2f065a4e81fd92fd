package com.eftimoff.patternview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the pattern lock view of com.eftimoff:patternview, which is not served here: a small
 * working 3x3 grid. The finger joins cells; lifting it ends the pattern and calls
 * OnPatternDetectedListener. The pattern reads as the joined cells' numbers (0..8, row by row) in
 * the order they were touched, e.g. "0148".
 */
public class PatternView extends View {

    public interface OnPatternDetectedListener {
        void onPatternDetected();
    }

    private final List<Integer> cells = new ArrayList<Integer>();
    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternDetectedListener listener;

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setColor(Color.rgb(0x4A, 0x76, 0xA8));
        pathPaint.setStrokeWidth(12);
    }

    public void setOnPatternDetectedListener(OnPatternDetectedListener listener) {
        this.listener = listener;
    }

    public String getPatternString() {
        StringBuilder s = new StringBuilder();
        for (Integer cell : cells) s.append(cell);
        return s.toString();
    }

    public void clearPattern() {
        cells.clear();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        int side = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || h == 0 ? w : Math.min(w, h);
        setMeasuredDimension(side, side);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cells.clear();
                // the cell under the finger counts as on a move
            case MotionEvent.ACTION_MOVE:
                int cell = cellAt(event.getX(), event.getY());
                if (cell >= 0 && !cells.contains(cell)) cells.add(cell);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!cells.isEmpty() && listener != null) listener.onPatternDetected();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** The cell whose circle (a third of the cell's width across) holds the point, or -1. */
    private int cellAt(float x, float y) {
        float size = getWidth() / 3f;
        if (size <= 0) return -1;
        int col = (int) (x / size), row = (int) (y / size);
        if (col < 0 || col > 2 || row < 0 || row > 2) return -1;
        float dx = x - (col + 0.5f) * size, dy = y - (row + 0.5f) * size;
        return dx * dx + dy * dy <= size * size / 9f ? row * 3 + col : -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = getWidth() / 3f;
        for (int i = 1; i < cells.size(); i++) {
            int a = cells.get(i - 1), b = cells.get(i);
            canvas.drawLine((a % 3 + 0.5f) * size, (a / 3 + 0.5f) * size, (b % 3 + 0.5f) * size, (b / 3 + 0.5f) * size, pathPaint);
        }
        for (int i = 0; i < 9; i++) {
            cellPaint.setColor(cells.contains(i) ? Color.rgb(0x4A, 0x76, 0xA8) : Color.GRAY);
            canvas.drawCircle((i % 3 + 0.5f) * size, (i / 3 + 0.5f) * size, size / 6f, cellPaint);
        }
    }
}
