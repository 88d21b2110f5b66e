/*
 * A custom view that plots a list of data series on shared X and Y axes and lets the user pinch to
 * zoom and drag to pan. For each direction, zoom and pan are kept as a scale of at least 1 and an
 * offset from 0 to 1 - 1/scale. The gesture callbacks change these values, and each draw reads
 * them into a fresh Viewport. Drawing merges the series bounds and lays out both axes, which also
 * sets the padding. It then draws the series backgrounds, the axes and finally the clipped series.
 * Zoom and pan are saved to and restored from a Bundle; the series are not.
 */
package com.norrifen.graphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.util.ArrayList;

public class XYGraphView extends View implements ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), this);
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), this);
    private boolean flinging;

    /**
     * Zoom factors; 1 shows the whole data range, and the gesture code never lets them drop below
     * it.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    /**
     * Pan offsets in normalized units: for X, the start of the visible window; for Y, its distance
     * from the top.
     */
    private float offsetX;
    private float offsetY;
    private Function0<Unit> onSingleTap;
    private Function0<Unit> onDoubleTap;

    public final Function0<Unit> getOnSingleTap() {
        return onSingleTap;
    }

    public final void setOnSingleTap(Function0<Unit> listener) {
        onSingleTap = listener;
    }

    public final Function0<Unit> getOnDoubleTap() {
        return onDoubleTap;
    }

    public final void setOnDoubleTap(Function0<Unit> listener) {
        onDoubleTap = listener;
    }

    private final XAxis xAxis = new XAxis();
    private final YAxis yAxis = new YAxis();
    private final ArrayList<DataSeries> dataSets = new ArrayList<>();

    public XYGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final XAxis getXAxis() {
        return xAxis;
    }

    public final YAxis getYAxis() {
        return yAxis;
    }

    public final void clear() {
        dataSets.clear();
        xAxis.clearFixedValues();
        yAxis.clearFixedValues();
    }

    public final void addDataSet(DataSeries dataSet) {
        Intrinsics.checkNotNullParameter(dataSet, "dataSet");
        dataSets.add(dataSet);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        if(flinging)
            flinging = false;
        // Returning true claims the gesture so later move and up events keep arriving.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Dividing the pixel distance by width times zoom gives normalized units: at width 1000
        // and zoom 2, a 100-pixel drag moves the window by 0.05. The clamps then keep the window
        // inside 0 to 1; at zoom 4, for example, the offset stops at 0.75.
        offsetX += distanceX / (getWidth() * scaleX);
        if (offsetX < 0) {
            offsetX = 0;
        }
        if(offsetX > 1 - 1 / scaleX)
            offsetX = 1 - 1 / scaleX;

        offsetY += distanceY / (getHeight() * scaleY);
        if (offsetY < 0) {
            offsetY = 0;
        }
        if(offsetY > 1 - 1 / scaleY)
            offsetY = 1 - 1 / scaleY;

        invalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Intrinsics.checkNotNullParameter(e1, "e1");
        Intrinsics.checkNotNullParameter(e2, "e2");
        flinging = true;
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Because the view is also the double-tap listener, the detector confirms a single tap
        // only when no second tap follows.
        if(onSingleTap != null)
            onSingleTap.invoke();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if(onDoubleTap != null)
            onDoubleTap.invoke();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        Intrinsics.checkNotNullParameter(detector, "detector");
        // A direction is zoomed only if the fingers spanned more than a quarter of the view along
        // it, so a mostly vertical pinch leaves X alone. The offset is pulled back after the scale
        // changes, because a smaller zoom shrinks the allowed offset.
        if (detector.getPreviousSpanX() > getWidth() * .25f) {
            scaleX *= detector.getCurrentSpanX() / detector.getPreviousSpanX();
            if (scaleX < 1) {
                scaleX = 1;
            }
            if(offsetX > 1 - 1 / scaleX)
                offsetX = 1 - 1 / scaleX;

        }
        if (detector.getPreviousSpanY() > getHeight() * .25f) {
            scaleY *= detector.getCurrentSpanY() / detector.getPreviousSpanY();
            if (scaleY < 1) {
                scaleY = 1;
            }
            if(offsetY > 1 - 1 / scaleY)
                offsetY = 1 - 1 / scaleY;
        }
        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Intrinsics.checkNotNullParameter(detector, "detector");
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Intrinsics.checkNotNullParameter(detector, "detector");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "event");
        super.onTouchEvent(e);
        boolean scaleResult = scaleDetector.onTouchEvent(e);
        boolean gestureResult = gestureDetector.onTouchEvent(e);
        return scaleResult || gestureResult ;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Without any series, nothing is drawn, not even the axes.
        if(dataSets.size() == 0)
            return;

        // A new viewport on each pass starts the padding from its defaults, so the axis layouts
        // add their label space once per draw rather than cumulatively.
        final Viewport viewport = new Viewport(canvas, scaleX, scaleY, offsetX, offsetY);

        DataSeries ds = dataSets.get(0);
        double minXData = ds.getMinX();
        double maxXData = ds.getMaxX();
        double minYData = ds.getMinY();
        double maxYData = ds.getMaxY();

        for (int i = 1; i < dataSets.size(); i++) {
            ds = dataSets.get(i);
            if (ds.getMinX() < minXData)
                minXData = ds.getMinX();
            if (ds.getMaxX() > maxXData)
                maxXData = ds.getMaxX();
            // Y bounds may be NaN, as with a point-only series; a NaN running value is replaced by
            // the next series's bound, and a NaN series bound never replaces a number.
            if (Double.isNaN(minYData) || (!Double.isNaN(ds.getMinY()) && ds.getMinY() < minYData))
                minYData = ds.getMinY();
            if (Double.isNaN(maxYData) || (!Double.isNaN(ds.getMaxY()) && ds.getMaxY() > maxYData))
                maxYData = ds.getMaxY();
        }

        // X is laid out first and widens the bottom padding; Y then widens the left padding based
        // on its label widths.
        xAxis.layout(viewport, minXData, maxXData);
        yAxis.layout(viewport, minYData, maxYData);

        for (DataSeries dataSeries : dataSets) {
            dataSeries.drawBeforeAxes(viewport, xAxis, yAxis);
        }

        xAxis.drawAxis(viewport);
        yAxis.drawAxis(viewport);

        // Axes and labels are drawn before the clip so they can sit in the padding; only the
        // series are confined to the content area.
        viewport.applyClip();

        for (DataSeries dataSeries : dataSets) {
            dataSeries.drawSeries(viewport, xAxis, yAxis);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SuperState", super.onSaveInstanceState());
        bundle.putFloat("ScaleX", this.scaleX);
        bundle.putFloat("ScaleY", this.scaleY);
        bundle.putFloat("OffsetX", this.offsetX);
        bundle.putFloat("OffsetY", this.offsetY);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Intrinsics.checkNotNullParameter(state, "state");
        // Any state that is not a Bundle goes straight to the superclass unchanged.
        if ((state instanceof Bundle)) {
            Bundle bundle = (Bundle) state;
            this.scaleX = bundle.getFloat("ScaleX");
            this.scaleY = bundle.getFloat("ScaleY");
            this.offsetX = bundle.getFloat("OffsetX");
            this.offsetY = bundle.getFloat("OffsetY");
            state = bundle.getParcelable("SuperState");
        }
        super.onRestoreInstanceState(state);
    }
}
