package com.dorvilor.ui;

import java.util.ArrayList;

/**
 * Matches a drawn stroke against templates. Stroke and templates are normalised alike: resampled
 * to {@link #SAMPLE_COUNT} evenly spaced points along the path, scaled so the longer side of their
 * bounding box is 2 (aspect kept; the frame GestureAuthenticator's template is written in), and
 * moved so their centroid is the origin. The score is the mean distance between corresponding
 * points: 0 is the same shape, larger is more different. Direction matters: a stroke drawn the
 * other way round scores high.
 */
public final class GestureRecognizer {

    /**
     * Number of points every stroke and template is resampled to.
     */
    static final int SAMPLE_COUNT = 64;

    /**
     * Length of the longer bounding-box side after scaling.
     */
    static final double BOX_SIZE = 2.0;

    private final GestureLibrary library = new GestureLibrary();

    /**
     * Adds a template, stored normalised.
     *
     * @param name     the gesture name
     * @param template the template's points, in drawing order
     */
    public void addGesture(String name, ArrayList<GesturePoint> template) {
        library.addGesture(name, normalize(template));
    }

    /**
     * Scores a stroke against the templates.
     *
     * @param stroke the drawn points, in drawing order
     * @return the lowest score over all templates (0 = same shape), or
     * {@link Double#MAX_VALUE} when there is no template
     */
    public double recognize(ArrayList<GesturePoint> stroke) {
        ArrayList<GesturePoint> candidate = normalize(stroke);
        double best = Double.MAX_VALUE;
        for (ArrayList<GesturePoint> template : library.getGestures().values()) {
            best = Math.min(best, meanDistance(candidate, template));
        }
        return best;
    }

    private static ArrayList<GesturePoint> normalize(ArrayList<GesturePoint> points) {
        return translateToOrigin(scaleToBox(resample(points)));
    }

    /**
     * Walks the path and emits a point every pathLength / (SAMPLE_COUNT - 1).
     */
    private static ArrayList<GesturePoint> resample(ArrayList<GesturePoint> points) {
        double interval = pathLength(points) / (SAMPLE_COUNT - 1);
        ArrayList<GesturePoint> result = new ArrayList<GesturePoint>();
        GesturePoint previous = points.get(0);
        result.add(previous);
        double walked = 0;
        int i = 1;
        while (i < points.size() && interval > 0) {
            GesturePoint current = points.get(i);
            double d = distance(previous, current);
            if (walked + d >= interval) {
                double t = (interval - walked) / d;
                GesturePoint q = GesturePoint.create(
                        previous.getX() + t * (current.getX() - previous.getX()),
                        previous.getY() + t * (current.getY() - previous.getY()));
                result.add(q);
                // q starts the next segment, so the rest of this one is walked again
                previous = q;
                walked = 0;
            } else {
                walked += d;
                previous = current;
                i++;
            }
        }
        // Rounding may leave the list one short; a zero-length path gives just the first point.
        GesturePoint last = points.get(points.size() - 1);
        while (result.size() < SAMPLE_COUNT) {
            result.add(last);
        }
        return new ArrayList<GesturePoint>(result.subList(0, SAMPLE_COUNT));
    }

    private static ArrayList<GesturePoint> scaleToBox(ArrayList<GesturePoint> points) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (GesturePoint p : points) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        double size = Math.max(maxX - minX, maxY - minY);
        // A single repeated point has no size; it is left unscaled.
        double factor = size > 0 ? BOX_SIZE / size : 1.0;
        ArrayList<GesturePoint> result = new ArrayList<GesturePoint>();
        for (GesturePoint p : points) {
            result.add(GesturePoint.create((p.getX() - minX) * factor, (p.getY() - minY) * factor));
        }
        return result;
    }

    private static ArrayList<GesturePoint> translateToOrigin(ArrayList<GesturePoint> points) {
        double sumX = 0, sumY = 0;
        for (GesturePoint p : points) {
            sumX += p.getX();
            sumY += p.getY();
        }
        double cx = sumX / points.size();
        double cy = sumY / points.size();
        ArrayList<GesturePoint> result = new ArrayList<GesturePoint>();
        for (GesturePoint p : points) {
            result.add(GesturePoint.create(p.getX() - cx, p.getY() - cy));
        }
        return result;
    }

    private static double meanDistance(ArrayList<GesturePoint> a, ArrayList<GesturePoint> b) {
        double sum = 0;
        for (int i = 0; i < a.size(); i++) {
            sum += distance(a.get(i), b.get(i));
        }
        return sum / a.size();
    }

    private static double pathLength(ArrayList<GesturePoint> points) {
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += distance(points.get(i - 1), points.get(i));
        }
        return length;
    }

    private static double distance(GesturePoint a, GesturePoint b) {
        return Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
    }
}
