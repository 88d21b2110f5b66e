/*
 * Stores a list of x/y points and keeps running minimum and maximum bounds as points are added;
 * the graph view merges these bounds across series to lay out its axes. Subclasses draw the points
 * through the two draw hooks, which here only check their arguments.
 */
package com.norrifen.graphics;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public abstract class DataSeries {
    private final ArrayList<DataPoint> points;
    /**
     * All four bounds read 0 until the first point is added.
     */
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;

    public DataSeries() {
        points = new ArrayList<>();
    }

    public final double getMinX() {
        return minX;
    }

    public final double getMaxX() {
        return maxX;
    }

    public final double getMinY() {
        return minY;
    }

    public final double getMaxY() {
        return maxY;
    }

    protected final ArrayList<DataPoint> getPoints() {
        return points;
    }

    public final DataPoint getPoint(int index) {
        return points.get(index);
    }

    public final int getPointCount() {
        return points.size();
    }

    public void addPoint(double x, double y) {
        points.add(new DataPoint(x, y));

        // The first point seeds every bound, including a NaN y; since comparisons with NaN are
        // false, a NaN first y keeps both Y bounds NaN for all later points too.
        if (points.size() == 1) {
            minX = x;
            maxX = x;
            minY = y;
            maxY = y;
            return;
        }

        if (minX > x)
            minX = x;
        if (maxX < x)
            maxX = x;

        // A NaN y still widens the X bounds but leaves the Y bounds untouched.
        if (Double.isNaN(y))
            return;

        if (minY > y)
            minY = y;
        if (maxY < y)
            maxY = y;
    }

    public static final class DataPoint {
        private final double x;
        private final double y;
        public DataPoint(double x, double y){
            this.x = x;
            this.y = y;
        }

        public final double getX() {
            return x;
        }

        public final double getY() {
            return y;
        }
    }
    public void drawBeforeAxes(Viewport viewport, Axis xAxis, Axis yAxis){
        Intrinsics.checkNotNullParameter(viewport, "viewport");
        Intrinsics.checkNotNullParameter(xAxis, "xAxis");
        Intrinsics.checkNotNullParameter(yAxis, "yAxis");
    }
    public void drawSeries(Viewport viewport, Axis xAxis, Axis yAxis){
        Intrinsics.checkNotNullParameter(viewport, "viewport");
        Intrinsics.checkNotNullParameter(xAxis, "xAxis");
        Intrinsics.checkNotNullParameter(yAxis, "yAxis");
    }
}
