/*
 * Maps a numeric data range onto normalized positions, with the minimum at 0 and the maximum at 1,
 * and picks tick positions for grid lines and labels. A view calls layout with the data bounds on
 * each draw. That call fills scale, offset and the tick list, which toPosition, toValue and the
 * subclasses' drawing code then read. Subclasses supply the axis length used to space the ticks,
 * and they draw the axis themselves with the three paints.
 */
package com.norrifen.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class Axis {
    /**
     * Shared by every axis and read by the default label formatter; the pattern always writes at
     * least one decimal place, so 3 becomes "3.0".
     */
    private static final DecimalFormat DEFAULT_FORMATTER = new DecimalFormat("#.0#");

    private boolean showAxisLine;
    private boolean showGrid;
    private boolean showLabels;
    private final Paint axisPaint;
    private final Paint gridPaint;
    private final Paint labelPaint;
    private ArrayList<Float> ticks;
    /**
     * When set, layout puts ticks at exactly these data values instead of choosing evenly spaced
     * ones.
     */
    private Double[] fixedValues;
    private double scale;
    private double offset;
    private Function1<? super Double, String> labelFormatter;

    public Axis(){
        axisPaint = new Paint();
        axisPaint.setAntiAlias(true);
        axisPaint.setStrokeWidth(3);
        axisPaint.setStyle(Paint.Style.STROKE);
        showAxisLine = true;

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(1);
        gridPaint.setStyle(Paint.Style.STROKE);
        showGrid = true;

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(12);
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setTypeface(Typeface.SANS_SERIF);
        labelPaint.setTextSize(18);
        showLabels = true;

        ticks = new ArrayList<>();
        labelFormatter = DefaultLabelFormatter.INSTANCE;
    }

    public static final DecimalFormat getDefaultFormatter() {
        return DEFAULT_FORMATTER;
    }

    public final Paint getAxisPaint(){
        return axisPaint;
    }

    public final boolean isAxisLineVisible(){
        return showAxisLine;
    }

    public final void setAxisLineVisible(boolean v){
        showAxisLine = v;
    }

    public final boolean isGridVisible(){
        return showGrid;
    }

    public final boolean isLabelVisible(){
        return showLabels;
    }

    public final Function1<Double, String> getLabelFormatter(){
        return (Function1<Double, String>) labelFormatter;
    }

    public final void setLabelFormatter(Function1<? super Double, String> v){
        labelFormatter = v;
    }

    public final Paint getGridPaint(){
        return gridPaint;
    }

    public final Paint getLabelPaint(){
        return labelPaint;
    }

    public final void setAutoLayout(boolean v){
    }

    public final void setFixedValues(Double[] values){
        fixedValues = values;
    }

    public final void clearFixedValues(){
        fixedValues = null;
    }

    /**
     * computeTicks divides the data range by this value, so a larger length gives a smaller tick
     * step.
     */
    public abstract float getAxisLength(Viewport viewport);

    protected final ArrayList<Float> getTicks(){
        return ticks;
    }

    private void computeTicks(Viewport viewport, double minValue, double maxValue){
        ticks.clear();
        // An empty range, such as a single point, maps every value to the middle position 0.5 and
        // makes toValue return 0.
        if(maxValue - minValue == 0){
            scale = 0;
            offset = 0.5;
            return;
        }

        // Example: min 2 and max 12 give scale 0.1 and offset -0.2, so the value 7 maps to
        // position 0.5.
        scale = 1 / (maxValue - minValue);
        offset = -(minValue * scale);

        if(fixedValues != null){
            for (double t: fixedValues) {
                ticks.add(toPosition(t));
            }
        } else {
            double range = maxValue - minValue;
            double step = range / getAxisLength(viewport);

            double multiplier = 1f;

            // Bring the step into [1, 10) to choose a round tick spacing.
            while(step < 1){
                step *= 10;
                minValue *= 10;
                multiplier /= 10;
            }
            while(step >= 10){
                step /= 10;
                minValue /= 10;
                multiplier *= 10;
            }

            // Example: a range of 10 over axis length 1 gives step 10, which is scaled to 1 with
            // multiplier 10, so the tick step chosen is 2.
            if (step < 2) {
                step = multiplier * 0.2;
            } else if (step < 5) {
                step = multiplier * 0.5;
            } else {
                step = multiplier * 1;
            }

            // minValue was scaled alongside step, so truncating it and multiplying back rounds the
            // start to a multiple of multiplier. With min 2 and max 12 the start is 0, and ticks
            // fall at 2, 4, 6, 8 and 10, each strictly below the maximum.
            double t = (int)minValue * multiplier;
            while (true) {
                t += step;
                if (!(t < maxValue))
                    break;
                ticks.add(toPosition(t));
            }
        }
    }

    public void layout(Viewport viewport, double minValue, double maxValue) {
        Intrinsics.checkNotNullParameter(viewport, "viewport");
        computeTicks(viewport, minValue, maxValue);
    }

    public final float toPosition(double value){
        return (float) (scale * value + offset);
    }

    public final double toValue(float position){
        if(scale == 0)
            return 0;
        return (position - offset) / scale;
    }
}
