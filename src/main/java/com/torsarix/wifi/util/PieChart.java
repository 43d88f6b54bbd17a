package com.torsarix.wifi.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A pie of percentages, drawn clockwise from the top, each slice in its colour, the rest of the
 * pie in the first colour of a colour array.
 */
public class PieChart extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mRestColor = Color.LTGRAY;
    private int[] mPercents = new int[0];
    private int[] mColors = new int[0];

    public PieChart(Context context) {
        super(context);
    }

    /** Size in pixels, the gaps left around the pie, and the id of the array whose first colour fills the rest. */
    public void setGeometry(int width, int height, int gapLeft, int gapRight, int gapTop, int gapBottom, int restColorsId) {
        mBounds.set(gapLeft, gapTop, width - gapRight, height - gapBottom);
        TypedArray colors = getResources().obtainTypedArray(restColorsId);
        mRestColor = colors.getColor(0, mRestColor);
        colors.recycle();
    }

    public void setData(int[] percents, int[] colors) {
        mPercents = percents;
        mColors = colors;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(mRestColor);
        canvas.drawOval(mBounds, mPaint);
        float start = -90;
        for (int i = 0; i < mPercents.length; i++) {
            float sweep = 360f * mPercents[i] / 100;
            mPaint.setColor(mColors[i]);
            canvas.drawArc(mBounds, start, sweep, true, mPaint);
            start += sweep;
        }
    }
}
