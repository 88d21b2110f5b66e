/*
 * Draws a series as a polyline through its points in insertion order, then a circle on each point.
 * Each point's data values pass through the axes to normalized positions and then through the
 * viewport to pixels, so the drawing follows the current zoom and pan.
 */
package com.norrifen.graphics;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import kotlin.jvm.internal.Intrinsics;

public final class LineSeries extends DataSeries {
    private Paint linePaint;
    private Paint circleStrokePaint;
    private Paint circleFillPaint;
    /**
     * Circle radius in pixels; it does not change with zoom.
     */
    private float circleRadius;

    private boolean showLine;
    private boolean showPoints;

    public LineSeries(){
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(3);
        linePaint.setStyle(Paint.Style.STROKE);
        showLine = true;

        circleStrokePaint = new Paint();
        circleStrokePaint.setAntiAlias(true);
        circleStrokePaint.setStrokeWidth(2);
        circleStrokePaint.setStyle(Paint.Style.STROKE);

        circleFillPaint = new Paint();
        circleFillPaint.setAntiAlias(true);
        circleFillPaint.setColor(Color.RED);
        circleFillPaint.setStyle(Paint.Style.FILL);

        circleRadius = 8;
        showPoints = true;
    }

    public final Paint getLinePaint() {
        return linePaint;
    }

    public final Paint getCircleFillPaint() {
        return circleFillPaint;
    }

    public final void setShowPoints(boolean value){
        showPoints = value;
    }

    @Override
    public void drawSeries(Viewport viewport, Axis xAxis, Axis yAxis) {
        Intrinsics.checkNotNullParameter(viewport, "viewport");
        Intrinsics.checkNotNullParameter(xAxis, "xAxis");
        Intrinsics.checkNotNullParameter(yAxis, "yAxis");
        super.drawSeries(viewport, xAxis, yAxis);

        // An empty series draws nothing, and the check also keeps the first-point lookup for the
        // path start in range.
        if (getPoints().isEmpty())
            return;

        if(showLine){
            // The path starts at the first point and joins each later one in list order, so
            // unsorted x values make the line double back.
            Path path = new Path();
            path.moveTo(viewport.toPixelX(xAxis.toPosition(getPoints().get(0).getX())), viewport.toPixelY(yAxis.toPosition(getPoints().get(0).getY())));
            for (int i = 1; i < getPoints().size(); i++)
            {
                path.lineTo(viewport.toPixelX(xAxis.toPosition(getPoints().get(i).getX())), viewport.toPixelY(yAxis.toPosition(getPoints().get(i).getY())));
            }
            viewport.getCanvas().drawPath(path, linePaint);
        }
        if(showPoints){
            for (int i = 0 ; i < getPoints().size(); i++)
            {
                float xPosition = xAxis.toPosition(getPoints().get(i).getX());
                float yPosition = yAxis.toPosition(getPoints().get(i).getY());

                // The fill is drawn before the stroke so the outline stays on top; drawPoint takes
                // positions, not pixels, and converts them itself.
                viewport.drawPoint(xPosition, yPosition, circleRadius, circleFillPaint);
                viewport.drawPoint(xPosition, yPosition, circleRadius, circleStrokePaint);
            }
        }
    }
}
