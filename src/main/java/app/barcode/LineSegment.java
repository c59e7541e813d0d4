/*
 * Holds a mutable two-point segment in double coordinates with geometry helpers. projectPoint, the
 * orthogonal projection onto the infinite line through both endpoints, underlies distanceTo and
 * alignWith. clipTo moves both endpoints onto a Rect's edges along that same line, and translate
 * shifts both. getStart and getEnd return the segment's own Point objects, so changes made through
 * them alter the segment directly.
 */
package app.barcode;

public class LineSegment {
    
    /**
     * Both Points are created only in the constructor; every later change edits their x and y in
     * place, so references handed out by getStart and getEnd stay live.
     */
    private Point start,end;
    
    //  Constructor
    public LineSegment(double x1, double y1, double x2, double y2) {
        start = new Point(x1, y1);
        end   = new Point(x2, y2);
    }

    //  Methods
    public Rect getBounds() {
        // Each coordinate is truncated to int before comparison, giving the smaller x and y as the
        // corner and absolute differences as width and height: (5.7, 2) to (1.2, 8) yields 1, 2,
        // 4, 6.
        int x0 =         (int) getStartX();
        if (x0 > (int) getEndX()) x0 = (int) getEndX();
        int y0 =         (int) getStartY();
        if (y0 > (int) getEndY()) y0 = (int) getEndY();
        int w = Math.abs((int) getStartX() - (int) getEndX());
        int h = Math.abs((int) getStartY() - (int) getEndY());
        return new Rect(x0, y0, w, h);
    }
    
    /**
     * Measures to the infinite line, not the segment: a point past an endpoint still gets its
     * perpendicular distance.
     */
    public double distanceTo(Point p) {
        Point q = projectPoint(p);
        return (q.distanceTo(p));
    }
    
    private Point projectPoint(Point p) {
        // With A2 and B2 the squared coordinate differences and AB their product, this is start
        // plus p - start projected onto the direction, over squared length C2; for segment
        // (0,0)-(10,0) and p (3,4), A2 = 100 and B2 = AB = 0 give (3,0), a distance of 4, while a
        // zero-length segment makes C2 0 and the double division yields NaN.
        double A2 = (start.x - end.x) * (start.x - end.x);
        double B2 = (start.y - end.y) * (start.y - end.y);
        double AB = (start.x - end.x) * (start.y - end.y);
        double C2 = A2 + B2;
        double x = (start.x * B2 + p.x * A2 + (p.y - start.y) * AB) / C2;
        double y = (start.y * A2 + p.y * B2 + (p.x - start.x) * AB) / C2;
        return new Point(x, y);
    }
    
    //  Translate
    public void translate(int dx, int dy) {
        start.x += dx;
        start.y += dy;
        end  .x += dx;
        end  .y += dy;
    }
    
    //  Clip the endpoints to lie on the perimeter of a given rectangle
    public void clipTo(Rect rect) {
        // Copies keep the originals, so every intersection below is computed from the unchanged
        // start and end, and an edge the line misses leaves its copy as is.
        Point new_start = new Point(start.x, start.y);
        Point new_end   = new Point(end.x,   end.y);
        double x, y;
        // Cases go by direction from start to end: new_start takes the crossing on the edges the
        // line enters through, new_end on those it leaves through; each hit counts only within the
        // edge's span, and at a corner the later check wins, e.g. (2,2)-(4,4) in a 10 by 10
        // rectangle at 0,0 becomes (0,0)-(10,10).
        if (start.x < end.x) {
            if (start.y < end.y) {
                y = end.y - (end.x - rect.left) * (end.y - start.y) / (end.x - start.x);
                if (y >= rect.top  && y <= rect.top  + rect.height) new_start = new Point(rect.left, y);
                x = end.x - (end.y - rect.top) * (end.x - start.x) / (end.y - start.y);
                if (x >= rect.left && x <= rect.left + rect.width ) new_start = new Point(x, rect.top);
                y = end.y - (end.x - (rect.left + rect.width)) * (end.y - start.y) / (end.x - start.x);
                if (y >= rect.top  && y <= rect.top  + rect.height) new_end   = new Point(rect.left + rect.width, y);
                x = end.x - (end.y - (rect.top + rect.height)) * (end.x - start.x) / (end.y - start.y);
                if (x >= rect.left && x <= rect.left + rect.width ) new_end   = new Point(x, rect.top + rect.height);
            } else if (start.y > end.y) {
                y = end.y - (end.x - rect.left) * (end.y - start.y) / (end.x - start.x);
                if (y >= rect.top  && y <= rect.top  + rect.height) new_start = new Point(rect.left, y);
                x = end.x - (end.y - (rect.top + rect.height)) * (end.x - start.x) / (end.y - start.y);
                if (x >= rect.left && x <= rect.left + rect.width ) new_start = new Point(x, rect.top + rect.height);
                y = end.y - (end.x - (rect.left + rect.width)) * (end.y - start.y) / (end.x - start.x);
                if (y >= rect.top  && y <= rect.top  + rect.height) new_end   = new Point(rect.left + rect.width, y);
                x = end.x - (end.y - rect.top) * (end.x - start.x) / (end.y - start.y);
                if (x >= rect.left && x <= rect.left + rect.width ) new_end   = new Point(x, rect.top);
            } else {
                // Horizontal segments test only the left and right edges, since the x-at-edge
                // formula would divide by a zero y difference.
                y = end.y - (end.x - rect.left) * (end.y - start.y) / (end.x - start.x);
                if (y >= rect.top  && y <= rect.top  + rect.height) new_start = new Point(rect.left, y);
                y = end.y - (end.x - (rect.left + rect.width)) * (end.y - start.y) / (end.x - start.x);
                if (y >= rect.top  && y <= rect.top  + rect.height) new_end   = new Point(rect.left + rect.width, y);
            }
        } else if (start.x > end.x) {
            // Reversed x direction: new_start now comes from the right edge and new_end from the
            // left, with top or bottom chosen by the y direction as before.
            if (start.y < end.y) {
                y = end.y - (end.x - (rect.left + rect.width)) * (end.y - start.y) / (end.x - start.x);
                if (y >= rect.top  && y <= rect.top  + rect.height) new_start = new Point(rect.left + rect.width, y);
                x = end.x - (end.y - rect.top) * (end.x - start.x) / (end.y - start.y);
                if (x >= rect.left && x <= rect.left + rect.width ) new_start = new Point(x, rect.top);
                y = end.y - (end.x - rect.left) * (end.y - start.y) / (end.x - start.x);
                if (y >= rect.top  && y <= rect.top  + rect.height) new_end   = new Point(rect.left, y);
                x = end.x - (end.y - (rect.top + rect.height)) * (end.x - start.x) / (end.y - start.y);
                if (x >= rect.left && x <= rect.left + rect.width ) new_end   = new Point(x, rect.top + rect.height);
            } else if (start.y > end.y) {
                y = end.y - (end.x - (rect.left + rect.width)) * (end.y - start.y) / (end.x - start.x);
                if (y >= rect.top  && y <= rect.top  + rect.height) new_start = new Point(rect.left + rect.width, y);
                x = end.x - (end.y - (rect.top + rect.height)) * (end.x - start.x) / (end.y - start.y);
                if (x >= rect.left && x <= rect.left + rect.width ) new_start = new Point(x, rect.top + rect.height);
                y = end.y - (end.x - rect.left) * (end.y - start.y) / (end.x - start.x);
                if (y >= rect.top  && y <= rect.top  + rect.height) new_end   = new Point(rect.left, y);
                x = end.x - (end.y - rect.top) * (end.x - start.x) / (end.y - start.y);
                if (x >= rect.left && x <= rect.left + rect.width ) new_end   = new Point(x, rect.top);
            } else {
                y = end.y - (end.x - (rect.left + rect.width)) * (end.y - start.y) / (end.x - start.x);
                if (y >= rect.top  && y <= rect.top  + rect.height) new_start = new Point(rect.left + rect.width, y);
                y = end.y - (end.x - rect.left) * (end.y - start.y) / (end.x - start.x);
                if (y >= rect.top  && y <= rect.top  + rect.height) new_end   = new Point(rect.left, y);
            }
        } else if (start.y < end.y) {
            // Vertical segments test only top and bottom, since the y-at-edge formula would divide
            // by a zero x difference.
            x = end.x - (end.y - rect.top) * (end.x - start.x) / (end.y - start.y);
            if (x >= rect.left && x <= rect.left + rect.width ) new_start = new Point(x, rect.top);
            x = end.x - (end.y - (rect.top + rect.height)) * (end.x - start.x) / (end.y - start.y);
            if (x >= rect.left && x <= rect.left + rect.width ) new_end   = new Point(x, rect.top + rect.height);
        } else if (start.y > end.y) {
            x = end.x - (end.y - (rect.top + rect.height)) * (end.x - start.x) / (end.y - start.y);
            if (x >= rect.left && x <= rect.left + rect.width ) new_start = new Point(x, rect.top + rect.height);
            x = end.x - (end.y - rect.top) * (end.x - start.x) / (end.y - start.y);
            if (x >= rect.left && x <= rect.left + rect.width ) new_end   = new Point(x, rect.top);
        } else {
            // Degenerate segment: nothing to clip
            return;
        }
        // Adjust the endpoints
        start.x = new_start.x;
        start.y = new_start.y;
        end.x   = new_end.x;
        end.y   = new_end.y;
    }
    
    //  Align with a line
    public void alignWith(LineSegment line) {
        // Each endpoint of line is projected onto this line, and the segment stretches to any
        // projection past its ends, with the length recomputed per call: this (0,0)-(10,0) against
        // (12,3)-(-5,1) first moves end to (12,0), then start to (-5,0).
        adjustEndpoint(line.getStart());
        adjustEndpoint(line.getEnd  ());
    }
    
    private void adjustEndpoint(Point p) {
        Point q = projectPoint(p);
        double s = q.distanceTo(start);
        double e = q.distanceTo(end);
        double l = start.distanceTo(end);
        // q lies past end when it is farther from start than both the segment length and its
        // distance to end, and past start by the mirror test; projections between the endpoints
        // change nothing.
        if (s > l && s > e) {
            end.x   = q.x;
            end.y   = q.y;
        } else if (e > l && e > s) {
            start.x = q.x;
            start.y = q.y;
        }
    }
    
    //  Accessors
    public Point  getStart() { return             start;     }
    public double getStartX(){ return             start.x;   }
    public void   setStartX(double x){ start.x  = x;         }
    public double getStartY(){ return             start.y;   }
    public void   setStartY(double y){ start.y  = y;         }
    public Point  getEnd  (){  return             end;       }
    public double getEndX (){  return             end.x;     }
    public double getEndY (){  return             end.y;     }
    public void   setEndX  (double x){ end.x    = x;         }
    public void   setEndY  (double y){ this.end.y    = y;         }
}
