package app.barcode;

public class RegionChecker extends PointSet {
    public RegionChecker(int[] x, int[] y, int initSize){
        super(x, y, initSize);
    }

    public boolean containsPoint(Point pt) {
        return containsPixel((int)pt.x, (int)pt.y);
    }

    /**
     * Only the four corners of rt are tested, so a partial overlap that covers none of them and
     * not the whole box returns false.
     */
    public boolean containsRect(Rect rt) {
        Rect innerRect = bounds();
        if (!innerRect.overlaps(rt))
            return false;
        Rect intros = innerRect.intersect(rt);
        // An intersection equal to the bounds means rt encloses the whole region.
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

    /**
     * True when the pixel lies inside the convex polygon of the points or on its edge: it is on
     * the same side of every edge, whichever way round the points go.
     */
    public boolean containsPixel(int x, int y) {
        int side = 0;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            long cross = (long) (xs[j] - xs[i]) * (y - ys[i]) - (long) (ys[j] - ys[i]) * (x - xs[i]);
            int s = Long.signum(cross);
            if (s != 0 && side != 0 && s != side)
                return false;
            if (s != 0)
                side = s;
        }
        return true;
    }
}
