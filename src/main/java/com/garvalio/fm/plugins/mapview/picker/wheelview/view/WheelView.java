/*
 * Draws a wheel of strings, showing five rows centred on the current item with a divider line
 * above and below it. The current index is always clamped to the list, and drawing skips rows that
 * fall outside the list, so an empty list draws only the dividers. Touch handling changes the item
 * only when the finger is lifted, by the number of rows dragged, rounded. Sizes are in dp times
 * the display density.
 */
package com.garvalio.fm.plugins.mapview.picker.wheelview.view;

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
 * One wheel of text items: five rows with the current item in the middle between two dividers.
 * Dragging up or down moves the current item by one per row height dragged.
 */
public class WheelView extends View {
    /**
     * FILL_MAEGIN is the only value, and it turns on the two divider lines drawn in onDraw.
     */
    public enum DividerType {
        FILL_MAEGIN
    }

    private static final int VISIBLE_ROWS = 5;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    /**
     * 40 dp in pixels; for example, at density 2 it is 80 px.
     */
    private final float rowHeight;
    private List<String> items = new ArrayList<>();
    private int currentItem;
    private DividerType dividerType = DividerType.FILL_MAEGIN;
    /**
     * The y position of the last ACTION_DOWN, compared with the y position of ACTION_UP.
     */
    private float downY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(18 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setColor(Color.LTGRAY);
        dividerPaint.setStrokeWidth(density);
        rowHeight = 40 * density;
    }

    public void setItems(List<String> items) {
        this.items = items;
        // Clamps the current index again against the new list, so a shorter list cannot leave the
        // index past its end.
        setCurrentItem(currentItem);
    }

    public void setCurrentItem(int item) {
        // With an empty list, Math.min gives -1 and Math.max lifts it to 0, so the index is 0 even
        // when there is no item; callers that read getCurrentItem get 0 in that case.
        currentItem = Math.max(0, Math.min(item, items.size() - 1));
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setDividerType(DividerType dividerType) {
        this.dividerType = dividerType;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always five rows whatever the parent allows; at density 2 that is 400 px.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                (int) (rowHeight * VISIBLE_ROWS));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, with 400 px of height and 80 px rows, the middle is 200 and row -1 is
        // centred at 120.
        float middle = getHeight() / 2f;
        for (int row = -VISIBLE_ROWS / 2; row <= VISIBLE_ROWS / 2; row++) {
            int index = currentItem + row;
            if (index < 0 || index >= items.size()) {
                continue;
            }
            textPaint.setColor(row == 0 ? Color.BLACK : Color.GRAY);
            // The ascent is negative, so subtracting half of ascent plus descent moves the
            // baseline down until the glyphs are centred on the row's middle line.
            float baseline = middle + row * rowHeight - (textPaint.ascent() + textPaint.descent()) / 2;
            canvas.drawText(items.get(index), getWidth() / 2f, baseline, textPaint);
        }
        if (dividerType == DividerType.FILL_MAEGIN) {
            // The dividers are half a row above and below the middle, at 160 and 240 px in the
            // example above.
            canvas.drawLine(0, middle - rowHeight / 2, getWidth(), middle - rowHeight / 2, dividerPaint);
            canvas.drawLine(0, middle + rowHeight / 2, getWidth(), middle + rowHeight / 2, dividerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A drag upward (downY greater than the lifted y) moves to later items; for example,
            // 128 px at 80 px per row is 1.6 rows, which rounds to 2, and the result is clamped to
            // the list.
            setCurrentItem(currentItem + Math.round((downY - event.getY()) / rowHeight));
        }
        // Returning true for every event keeps the gesture's later events, including ACTION_UP,
        // coming to this view; ACTION_MOVE does nothing, so the wheel does not move while
        // dragging.
        return true;
    }
}
