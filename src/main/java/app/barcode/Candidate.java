/*
 * Turns two TextLines into one centre point, then, given two more candidates, tests whether the
 * three form a right-angled corner and whether other candidates crowd both sides of an edge.
 */
package app.barcode;

import java.util.ArrayList;

public class Candidate {
  private TextLine first;
  private TextLine second;

  private Point center;
  private boolean visited;

  public Candidate(TextLine line0, TextLine line1) {

    // The centre is the midpoint of the overlap of both merged rectangles, e.g. left 10 and width
    // 6 give x 13.
    Rect match = line0.mergePoints().intersect(line1.mergePoints());

    center = new Point(match.left + match.width / 2.0, match.top
        + match.height / 2.0);

    visited = false;

    first = line0;
    second = line1;
  }

  public void markVisited() {
    visited = true;
  }

  public boolean isVisited() {
    return visited;
  }

  public Point getCenter() {
    return center;
  }

  public TextLine getFirst() {
    return first;
  }

  public TextLine getSecond() {
    return second;
  }

  // t represents expected length
  public int orientation(Candidate b, Candidate c) {
    final double t = (first.getLength() + second.getLength()) / 2.0;

    final double as = center.distanceTo(b.center);

    // Needs b and c about equally far from this, and b–c about 1.4 times this–b, as for the
    // diagonal of a square, each within t; otherwise 0.
    if (Math.abs(as - center.distanceTo(c.center)) < t
        && Math.abs(c.center.distanceTo(b.center) - (1.4 * as)) < t) {

      final double ax = b.center.x - center.x;
      final double ay = b.center.y - center.y;
      final double bx = c.center.x - center.x;
      final double by = c.center.y - center.y;

      // The dominant axis of the step to b picks the cross term whose sign gives 1 or -1.
      if (Math.abs(ax) > Math.abs(ay))
        return ax * by > 0 ? 1 : -1;
      else
        return ay * bx > 0 ? -1 : 1;

    } else
      return 0;
  }

  public boolean isClearOfOthers(Candidate c, ArrayList allCand) {

    // a corner is not clear if other candidates lie on both sides of it
    if (allCand.size() <= 3)
      return true;

    // Two thirds of the vector from c to this, applied turned a quarter turn so each region is a
    // strip beside the segment.
    final double dx = (center.x - c.center.x) * 2.0 / 3.0;
    final double dy = (center.y - c.center.y) * 2.0 / 3.0;

    // we construct two regions, one on each side of the line between
    // this corner and c

    RegionChecker topRightVariant = new RegionChecker(new int[] { (int) center.x,
      (int) c.center.x, (int) (c.center.x - dy), (int) (center.x - dy) },
      new int[] { (int) center.y, (int) c.center.y, (int) (c.center.y + dx),
        (int) (center.y + dx) }, 4);

    RegionChecker bottomLeftVariant = new RegionChecker(new int[] { (int) center.x,
      (int) c.center.x, (int) (c.center.x + dy), (int) (center.x + dy) },
      new int[] { (int) center.y, (int) c.center.y, (int) (c.center.y - dx),
        (int) (center.y - dx) }, 4);

    boolean trv = false, blv = false;
    
    for (Object aCand : allCand) {
      Candidate cand = (Candidate) aCand;
      
      // This and c are skipped; the loop exits once both regions hold another candidate.
      if (cand.equals(this) || cand.equals(c))
        continue;

      if (!trv && topRightVariant.containsPoint(cand.center))
        trv = true;

      if (!blv && bottomLeftVariant.containsPoint(cand.center))
        blv = true;

      if (trv && blv)
        return false; // not clear
    }

    return true;
  }
}
