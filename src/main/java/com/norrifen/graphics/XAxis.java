/*
 * Horizontal axis: spaces ticks by the horizontal zoom, reserves a label row under the content,
 * and draws vertical grid lines, a baseline and centered tick labels.
 */
package com.norrifen.graphics;

import android.graphics.Canvas;

import kotlin.jvm.internal.Intrinsics;

public final class XAxis extends Axis {
    public XAxis(){
    }

    @Override
    public float getAxisLength(Viewport viewport) {
        Intrinsics.checkNotNullParameter(viewport, "viewport");
        // With the zoom as axis length, zooming in 2x on a range of 10 cuts the tick step from 2
        // to 1.
        return viewport.getScaleX();
    }

    @Override
    public void layout(Viewport viewport, double minValue, double maxValue) {
        Intrinsics.checkNotNullParameter(viewport, "viewport");

        super.layout(viewport, minValue, maxValue);

        // At the default text size of 18 this adds 23 pixels to the bottom padding, shrinking the
        // content height for everything drawn later in the pass.
        float labelRowHeight = getLabelPaint().getTextSize() + 5;
        viewport.setPaddingBottom(viewport.getPaddingBottom() + labelRowHeight);
    }

    public final void drawAxis(Viewport viewport) {
        Intrinsics.checkNotNullParameter(viewport, "viewport");

        Canvas canvas = viewport.getCanvas();

        float leftEdge = viewport.getPaddingLeft();
        float rightEdge = viewport.getCanvasWidth() - viewport.getPaddingRight();
        float topEdge = viewport.getPaddingTop();
        float bottomEdge = viewport.getCanvasHeight() - viewport.getPaddingBottom();

        if(isGridVisible()){
            for (float position : getTicks()) {
                float xPosition = viewport.toPixelX(position);
                if (xPosition < leftEdge || xPosition > rightEdge) {
                    continue;
                }
                canvas.drawLine(xPosition, bottomEdge, xPosition, topEdge, getGridPaint());
            }
        }

        if(isAxisLineVisible())
            canvas.drawLine(leftEdge, bottomEdge, rightEdge, bottomEdge, getAxisPaint());

        // The label baseline sits one text height plus 5 pixels below the axis line.
        float yPosition = bottomEdge + getLabelPaint().getTextSize() + 5;

        // Right end of the last drawn label plus a 5-pixel gap; starting at 0 also drops labels
        // that would begin left of the canvas.
        float nextTextPixelX = 0;
        if(isLabelVisible()){
            for (float position : getTicks()) {
                double value = toValue(position);
                String label = getLabelFormatter().invoke(value);
                float textWidth = getLabelPaint().measureText(label);
                float labelX = viewport.toPixelX(position) - (textWidth / 2);

                // Labels are skipped, not moved, when they would overlap the previous label or run
                // past the canvas's right edge, so crowded ticks show only some labels.
                if (labelX < nextTextPixelX)
                    continue;
                if (labelX + textWidth > viewport.getCanvasWidth())
                    continue;
                canvas.drawText(label, labelX, yPosition, getLabelPaint());
                nextTextPixelX = labelX + textWidth + 5;
            }
        }
    }
}
