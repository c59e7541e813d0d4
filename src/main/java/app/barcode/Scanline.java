/*
 * Keeps one start position both as a Pair and as a Point, built from the same coordinates.
 * setRight replaces only the Point, so getLeft still returns the original start.
 */
package app.barcode;

public class Scanline {
    private Pair left;
    private Point right;

    public Scanline(Pair pair) {
        this.left = new Pair(pair.first, pair.second);
        this.right = new Point(pair.first, pair.second);
    }

    public Scanline(int x, int y) {
        this.left = new Pair(x, y);
        this.right = new Point(x, y);
    }

    public void setRight(Point point) {
        this.right = point;
    }

    public Pair getLeft() {
        return this.left;
    }

    public Point getRight() {
        return this.right;
    }
}
