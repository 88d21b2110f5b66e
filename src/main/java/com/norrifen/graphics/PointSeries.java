/*
 * Draws x-only markers, either a filled circle or an icon, in a row at a fixed height within the
 * content area. Each added point's y is replaced with NaN, so the series reports NaN Y bounds and
 * does not shape the Y axis.
 */
package com.norrifen.graphics;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class PointSeries extends DataSeries {
    private Drawable icon;
    private Paint strokePaint;
    private Paint fillPaint;
    private float pointRadius;
    /**
     * Fraction of the content height, measured down from the top padding, where the row of markers
     * sits.
     */
    private float yPositionRatio;
    private float iconHalfWidth;
    private float iconHalfHeight;

    public PointSeries(){
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2);
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.RED);
        fillPaint.setStyle(Paint.Style.FILL);

        pointRadius = 10;
        yPositionRatio = 0.1f;

        // Half-size of the icon's bounds in pixels, giving a 28 by 28 box centered on the point.
        iconHalfWidth = 14;
        iconHalfHeight = 14;
    }

    public final void setIcon(Drawable drawable){
        this.icon = drawable;
    }

    public final void setYPositionRatio(float ratio){
        this.yPositionRatio = ratio;
    }

    @Override
    public void addPoint(double x, double y) {
        super.addPoint(x, Double.NaN);
    }

    @Override
    public void drawSeries(Viewport viewport, Axis xAxis, Axis yAxis) {
        Intrinsics.checkNotNullParameter(viewport, "viewport");
        Intrinsics.checkNotNullParameter(xAxis, "xAxis");
        Intrinsics.checkNotNullParameter(yAxis, "yAxis");
        super.drawSeries(viewport, xAxis, yAxis);

        if (getPoints().isEmpty())
            return;

        // Example: top padding 10, content height 500 and ratio 0.1 put the row at pixel 60.
        float yPosition = viewport.getPaddingTop() + viewport.getContentHeight() * yPositionRatio;

        for (int i = 0; i < getPoints().size(); i++){
            float xPosition = xAxis.toPosition(getPoints().get(i).getX());
            float xPixelPosition = viewport.toPixelX(xPosition);

            // Without an icon, each point gets a red fill with a stroked outline drawn over it.
            if(icon == null) {
                viewport.getCanvas().drawCircle(xPixelPosition, yPosition, pointRadius, fillPaint);
                viewport.getCanvas().drawCircle(xPixelPosition, yPosition, pointRadius, strokePaint);
            } else {
                icon.setBounds((int)(xPixelPosition - iconHalfWidth), (int)(yPosition - iconHalfHeight), (int)(xPixelPosition + iconHalfWidth), (int)(yPosition + iconHalfHeight));
                icon.draw(viewport.getCanvas());
            }
        }
    }
}
