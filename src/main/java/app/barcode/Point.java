/*
 * A 2D point with Euclidean distance to another point or to given coordinates.
 */
package app.barcode;

public class Point {
    public double x;
    public double y;
    public static boolean enabled;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double distanceTo(Point other) {
        return Math.sqrt((this.x - other.x) * (this.x - other.x) + (this.y - other.y) * (this.y - other.y));
    }

    public double distanceTo(double x2, double y2) {
        return Math.sqrt((this.x - x2) * (this.x - x2) + (this.y - y2) * (this.y - y2));
    }
}
