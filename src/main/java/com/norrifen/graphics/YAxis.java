/*
 * Vertical axis: spaces ticks by the vertical zoom, widens the left padding to fit the widest
 * label, and draws horizontal grid lines, the axis line and right-aligned labels.
 */
package com.norrifen.graphics;

import android.graphics.Canvas;

import kotlin.jvm.internal.Intrinsics;

public final class YAxis extends Axis {
    public YAxis(){
    }

    @Override
    public float getAxisLength(Viewport viewport)  {
        Intrinsics.checkNotNullParameter(viewport, "viewport");
        return viewport.getScaleY();
    }

    @Override
    public void layout(Viewport viewport, double minValue, double maxValue) {
        Intrinsics.checkNotNullParameter(viewport, "viewport");
        // With a NaN bound, as when only point series are present, the axis keeps its previous
        // ticks and mapping and adds no left padding.
        if(Double.isNaN(minValue) || Double.isNaN(maxValue))
            return;

        super.layout(viewport, minValue, maxValue);

        float maxTextSize = 0;
        // Only ticks inside the data range, positions 0 to 1, are measured, whatever part of that
        // range is currently zoomed into view.
        for (float position : getTicks()) {
            if (Float.compare(position, 0) < 0 || Float.compare(position, 1) > 0){
                continue;
            }

            double value = toValue(position);
            String label = getLabelFormatter().invoke(value);

            float textWidth = getLabelPaint().measureText(label);
            if (textWidth > maxTextSize)
                maxTextSize = textWidth;
        }

        // The widest label plus a 5-pixel gap is added; for example, a 40-pixel label turns the
        // default 10-pixel left padding into 55.
        viewport.setPaddingLeft(viewport.getPaddingLeft() + (maxTextSize + 5));
    }

    public final void drawAxis(Viewport viewport) {
        Intrinsics.checkNotNullParameter(viewport, "viewport");

        Canvas canvas = viewport.getCanvas();

        float leftEdge = viewport.getPaddingLeft();
        float rightEdge = viewport.getCanvasWidth() - viewport.getPaddingRight();
        float topEdge = viewport.getPaddingTop();
        float bottomEdge = viewport.getCanvasHeight() - viewport.getPaddingBottom();

        if(isGridVisible()) {
            for (float position : getTicks()) {
                float yPosition = viewport.toPixelY(position);
                // Ticks outside the visible content band are skipped for both grid lines and
                // labels, since the canvas is not yet clipped.
                if (yPosition < topEdge || yPosition > bottomEdge) {
                    continue;
                }
                canvas.drawLine(leftEdge, yPosition, rightEdge, yPosition, getGridPaint());
            }
        }
        if(isAxisLineVisible())
            canvas.drawLine(leftEdge, bottomEdge, leftEdge, topEdge, getAxisPaint());

        if(isLabelVisible()) {
            for (float position : getTicks()) {
                float yPosition = viewport.toPixelY(position);
                if (yPosition < topEdge || yPosition > bottomEdge) {
                    continue;
                }
                double value = toValue(position);
                String label = getLabelFormatter().invoke(value);
                float textWidth = getLabelPaint().measureText(label);
                // Each label ends 5 pixels left of the axis line, with its baseline on the tick's
                // pixel row.
                canvas.drawText(label, ((leftEdge - textWidth) - 5), yPosition, getLabelPaint());
            }
        }
    }
}
