package com.dorvilor.ui;

/**
 * One point of a drawn stroke or of a gesture template.
 */
public final class GesturePoint {

    private final double x;
    private final double y;

    /**
     * Creates a point from touch coordinates, as MotionEvent.getX/getY deliver them.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     */
    public GesturePoint(float x, float y) {
        this((double) x, (double) y);
    }

    private GesturePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Creates a point from template coordinates.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the new point
     */
    public static GesturePoint create(double x, double y) {
        return new GesturePoint(x, y);
    }

    /**
     * @return the x coordinate
     */
    public double getX() {
        return x;
    }

    /**
     * @return the y coordinate
     */
    public double getY() {
        return y;
    }
}
