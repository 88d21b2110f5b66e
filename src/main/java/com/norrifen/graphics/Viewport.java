/*
 * Holds one canvas for a single draw pass and converts normalized axis positions to pixels inside
 * a padded content rectangle, applying the view's zoom scale and pan offset. The axes widen the
 * left and bottom padding during layout. Each of those padding setters recomputes the content
 * size, so conversions made afterwards use the reduced area.
 */
package com.norrifen.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;

import kotlin.jvm.internal.Intrinsics;

public final class Viewport {
    private final Canvas canvas;
    private final int canvasWidth;
    private final int canvasHeight;
    private final float scaleX;
    private final float scaleY;
    private final float offsetX;
    private final float offsetY;
    private float paddingLeft;
    private float paddingRight;
    private float paddingTop;
    private float paddingBottom;
    private float contentWidth;
    private float contentHeight;

    public Viewport(Canvas canvas, float scaleX, float scaleY, float offsetX, float offsetY) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        this.canvas = canvas;

        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        this.paddingLeft = 10;
        this.paddingRight = 10;
        this.paddingTop = 10;
        this.paddingBottom = 10;

        this.canvasWidth = this.canvas.getWidth();
        this.canvasHeight = this.canvas.getHeight();

        // Only the left and bottom padding have setters, and both keep this derived size up to
        // date.
        contentWidth = canvasWidth - paddingLeft - paddingRight;
        contentHeight = canvasHeight - paddingTop - paddingBottom;
    }

    public final float getPaddingBottom() {
        return paddingBottom;
    }

    public final void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
        this.contentHeight = canvasHeight - paddingTop - paddingBottom;
    }

    public final float getPaddingLeft() {
        return paddingLeft;
    }

    public final void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
        this.contentWidth = canvasWidth - paddingLeft - paddingRight;
    }

    public final float getPaddingRight() {
        return paddingRight;
    }

    public final float getPaddingTop() {
        return paddingTop;
    }

    public final Canvas getCanvas() {
        return canvas;
    }

    public final int getCanvasWidth() {
        return canvasWidth;
    }

    public final int getCanvasHeight() {
        return canvasHeight;
    }

    public final float getContentHeight() {
        return contentHeight;
    }

    public final float getScaleX() {
        return scaleX;
    }

    public final float getScaleY() {
        return scaleY;
    }

    public final float toPixelX(float position) {
        // Visible positions run from offsetX to offsetX plus 1/scaleX. For example, scale 2,
        // offset 0.25 and content width 400 put position 0.25 at the left padding and position
        // 0.75 400 pixels past it.
        return paddingLeft + this.scaleX * (position - this.offsetX) * contentWidth;
    }

    public final float toPixelY(float position) {
        // Pixel y grows downward, so position 1 lands at the top. With scale 1 and offset 0,
        // position 0 is the bottom edge; with scale 2 and offset 0, the top half, 0.5 to 1, fills
        // the height.
        return paddingTop + contentHeight - (this.scaleY * (position + this.offsetY - 1) + 1) * contentHeight;
    }

    public final void drawPoint(float xPosition, float yPosition, float pointRadius, Paint paint) {
        Intrinsics.checkNotNullParameter(paint, "paint");
        float pixelX = toPixelX(xPosition);
        float pixelY = toPixelY(yPosition);
        canvas.drawCircle(pixelX, pixelY, pointRadius, paint);
    }

    public final void applyClip(){
        // Clips the canvas to the content rectangle for the rest of the pass, so anything drawn
        // later stays out of the padding.
        canvas.clipRect(paddingLeft, paddingTop, canvasWidth - paddingRight, canvasHeight - paddingBottom);
    }
}
