/*
 * Plane geometry on float points: rectangle corners, clipping a polygon to a rectangle, and
 * polygon area. The clip returns vertices in order round the boundary, which is the form
 * calculatePolygonArea needs. Clipping and then measuring therefore gives the area a polygon
 * shares with a rectangle.
 */
package net.solbeno.android.qube.utils;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class GeometryUtils {

    /**
     * The corners clockwise from the top-left, as x, y pairs.
     */
    public static float[] getRectPointsArray(RectF rect) {
        return new float[]{
                rect.left, rect.top,
                rect.right, rect.top,
                rect.right, rect.bottom,
                rect.left, rect.bottom};
    }

    /**
     * Clips the polygon to the rectangle one edge at a time (Sutherland-Hodgman).
     */
    public static List<PointF> intersectPolygonWithRect(List<PointF> polygon, RectF rect) {
        // The caller's list is never changed, because each of the four passes builds a new list.
        // An empty input comes back as the same list, and the loop stops once a pass leaves
        // nothing, so input.get never runs on an empty list.
        List<PointF> result = polygon;
        for (int edge = 0; edge < 4 && !result.isEmpty(); edge++) {
            List<PointF> input = result;
            result = new ArrayList<>();
            // Starting from the last vertex makes the first segment the closing edge from the last
            // point to the first.
            PointF previous = input.get(input.size() - 1);
            for (PointF current : input) {
                boolean currentInside = isInside(current, rect, edge);
                if (currentInside != isInside(previous, rect, edge)) {
                    // The crossing goes in before the current point to keep the order. Against a
                    // left edge at x = 0, previous (-2, 0) out and current (2, 4) in give (0, 2),
                    // then (2, 4).
                    result.add(crossing(previous, current, rect, edge));
                }
                if (currentInside) {
                    result.add(current);
                }
                previous = current;
            }
        }
        return result;
    }

    /**
     * Shoelace formula; the polygon's points go round it in order.
     */
    public static float calculatePolygonArea(List<PointF> polygon) {
        float doubleArea = 0.0f;
        for (int i = 0; i < polygon.size(); i++) {
            PointF a = polygon.get(i);
            PointF b = polygon.get((i + 1) % polygon.size());
            doubleArea += a.x * b.y - b.x * a.y;
        }
        return Math.abs(doubleArea) / 2.0f;
    }

    private static boolean isInside(PointF point, RectF rect, int edge) {
        switch (edge) {
            case 0:
                return point.x >= rect.left;
            case 1:
                return point.y >= rect.top;
            case 2:
                return point.x <= rect.right;
            default:
                return point.y <= rect.bottom;
        }
    }

    private static PointF crossing(PointF a, PointF b, RectF rect, int edge) {
        // Only called for two points on opposite sides of the edge, so the divisor b.x - a.x or
        // b.y - a.y is never zero.
        if (edge == 0 || edge == 2) {
            float x = edge == 0 ? rect.left : rect.right;
            return new PointF(x, a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x));
        }
        float y = edge == 1 ? rect.top : rect.bottom;
        return new PointF(a.x + (b.x - a.x) * (y - a.y) / (b.y - a.y), y);
    }
}
