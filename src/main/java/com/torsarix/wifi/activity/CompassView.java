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

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    private float azimuth;
    private float heading;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param azimuth where the device points, in degrees from true north
     * @param heading where the target lies, in degrees clockwise from where the device points
     */
    public void update(float azimuth, float heading) {
        this.azimuth = azimuth;
        this.heading = heading;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;

        paint.setColor(getResources().getColor(R.color.dark_gray));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius / 20);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.rotate(-azimuth, cx, cy);
        canvas.drawCircle(cx, cy - radius, radius / 10, paint);
        canvas.restore();

        paint.setColor(getResources().getColor(R.color.orange));
        arrow.reset();
        arrow.moveTo(cx, cy - radius * 0.8f);
        arrow.lineTo(cx + radius * 0.25f, cy + radius * 0.5f);
        arrow.lineTo(cx - radius * 0.25f, cy + radius * 0.5f);
        arrow.close();
        canvas.save();
        canvas.rotate(heading, cx, cy);
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }
}
