/*
 * Answers whether points and rectangles fall in the pixel set held by PointSet, with every test
 * ending in its accepts method.
 */
package app.barcode;

public class RegionChecker extends PointSet {
    public RegionChecker(int[] x, int[] y, int initSize){
        super(x, y, initSize);
    }

    public boolean containsPoint(Point pt) {
        // The int casts truncate toward zero, so (2.9, -0.5) tests pixel (2, 0).
        return containsPixel((int)pt.x, (int)pt.y);
    }

    public boolean containsRect(Rect rt) {
        // No overlap with the bounding box returns false. Covering the whole box returns true.
        // Otherwise any corner of rt that lies in the box and is accepted gives true.
        Rect innerRect = bounds();
        if (!innerRect.overlaps(rt))
            return false;
        Rect intros = innerRect.intersect(rt);
        if (intros.equals(innerRect))
            return true;
        if (innerRect.contains(rt.left, rt.top) && accepts(rt.left, rt.top))
            return true;
        if (innerRect.contains(rt.left + rt.width, rt.top) && accepts(rt.left + rt.width, rt.top))
            return true;
        if (innerRect.contains(rt.left, rt.top + rt.height) && accepts(rt.left, rt.top + rt.height))
            return true;
        if (innerRect.contains(rt.left + rt.width, rt.top + rt.height) && accepts(rt.left + rt.width, rt.top + rt.height))
            return true;
        return false;
    }

    public boolean containsPixel(int x, int y) {
        return accepts(x, y);
    }
}
