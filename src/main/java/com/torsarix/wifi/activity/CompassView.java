package com.torsarix.wifi.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.torsarix.wifi.R;

/**
 * A compass dial: a mark at north, turned with the device, and an arrow toward the target hotspot.
 */
public class CompassView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mArrow = new Path();
    private float mAzimuth;
    private float mHeading;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param azimuth where the device points, in degrees from true north
     * @param heading where the target lies, in degrees clockwise from where the device points
     */
    public void update(float azimuth, float heading) {
        mAzimuth = azimuth;
        mHeading = heading;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;

        mPaint.setColor(getResources().getColor(R.color.dark_gray));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(radius / 20);
        canvas.drawCircle(cx, cy, radius, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.rotate(-mAzimuth, cx, cy);
        canvas.drawCircle(cx, cy - radius, radius / 10, mPaint);
        canvas.restore();

        mPaint.setColor(getResources().getColor(R.color.orange));
        mArrow.reset();
        mArrow.moveTo(cx, cy - radius * 0.8f);
        mArrow.lineTo(cx + radius * 0.25f, cy + radius * 0.5f);
        mArrow.lineTo(cx - radius * 0.25f, cy + radius * 0.5f);
        mArrow.close();
        canvas.save();
        canvas.rotate(mHeading, cx, cy);
        canvas.drawPath(mArrow, mPaint);
        canvas.restore();
    }
}
