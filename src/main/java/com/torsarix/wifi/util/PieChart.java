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

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int restColor = Color.LTGRAY;
    private int[] percents = new int[0];
    private int[] colors = new int[0];

    public PieChart(Context context) {
        super(context);
    }

    /** Size in pixels, the gaps left around the pie, and the id of the array whose first colour fills the rest. */
    public void setGeometry(int width, int height, int gapLeft, int gapRight, int gapTop, int gapBottom, int restColorsId) {
        bounds.set(gapLeft, gapTop, width - gapRight, height - gapBottom);
        TypedArray colors = getResources().obtainTypedArray(restColorsId);
        restColor = colors.getColor(0, restColor);
        colors.recycle();
    }

    public void setData(int[] percents, int[] colors) {
        this.percents = percents;
        this.colors = colors;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(restColor);
        canvas.drawOval(bounds, paint);
        float start = -90;
        for (int i = 0; i < percents.length; i++) {
            float sweep = 360f * percents[i] / 100;
            paint.setColor(colors[i]);
            canvas.drawArc(bounds, start, sweep, true, paint);
            start += sweep;
        }
    }
}
