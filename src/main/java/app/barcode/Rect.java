/*
 * Axis-aligned integer rectangle stored as left, top, width and height, with union, intersection,
 * overlap and point tests; right and bottom edges count as inside.
 */
package app.barcode;

public class Rect implements BarcodeMarker {

	public int left;

	public int top;

	public int width;

	public int height;

	public static int loopGuard;

	public Rect() {
		left = 0;
		top = 0;
		width = 0;
		height = 0;
	}

	public Rect(int x,int y,int w,int h) {
		left = x;
		top = y;
		width = w;
		height = h;
	}

	/**
	 * Smallest rectangle covering both, e.g. (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
	 */
	public Rect union(Rect rc) {
		int nx1 = ((left < rc.left)?(left):((rc.left)));
		int nx2 = (((left + width) > (rc.left + rc.width))?((left + width)):((rc.left + rc.width)));
		int ny1 = ((top < rc.top)?(top):((rc.top)));
		int ny2 = (((top + height) > (rc.top + rc.height))?((top + height)):((rc.top + rc.height)));
		return (new Rect(nx1,ny1,nx2 - nx1,ny2 - ny1));
	}

	/**
	 * Rectangles that only touch edges count as overlapping: left 0, width 10 overlaps one at left
	 * 10.
	 */
	public boolean overlaps(Rect xf) {
		if ((xf.left) > (left + width)) return (false);
		if ((left) > (xf.left + xf.width)) return (false);
		if ((xf.top) > (top + height)) return (false);
		if ((top) > (xf.top + xf.height)) return (false);
		return (true);
	}

	/**
	 * Returns an empty rectangle at the origin unless the overlap has positive width and height,
	 * so edge-touching rectangles that overlaps accepts give an empty result.
	 */
	public Rect intersect(Rect xf) {
		int x1 = ((left > xf.left)?(left):((xf.left)));
		int x2 = (((left + width) < (xf.left + xf.width))?((left + width)):((xf.left + xf.width)));
		int y1 = ((top > xf.top)?(top):((xf.top)));
		int y2 = (((top + height) < (xf.top + xf.height))?((top + height)):((xf.top + xf.height)));
		if (x1 < x2 && y1 < y2) {
			return (new Rect(x1,y1,(x2 - x1),(y2 - y1)));
		}
		 else  {
			return (new Rect(0,0,0,0));
		}
	}

	/**
	 * Tests the point held in pt.getLeft(), first as x and second as y.
	 */
	public boolean containsPoint(Scanline pt) {
		return (contains(pt.getLeft().first,pt.getLeft().second));
	}

	public boolean contains(int x,int y) {
		if (x < left) return (false);
		if (x > (left + width)) return (false);
		if (y < top) return (false);
		if (y > (top + height)) return (false);
		return (true);
	}

	public boolean sameBounds(Rect xf) {
		if (left != xf.left) return (false);
		if (top != xf.top) return (false);
		if (width != xf.width) return (false);
		if (height != xf.height) return (false);
		return (true);
	}

}
