package app.barcode;

/**
 * A barcode marker which marks a list of points.
 * 
 */
public class PointSet implements BarcodeMarker {

  /**
   * The number of point in the set
   */
  public int count;

  /**
   * The X values of the point set
   */
  public int[] xs;
  /**
   * The Y values of the point set
   */
  public int[] ys;

  /**
   * Create a new point set from the given point list
   * 
   * @param xs
   *          The X values of the point list
   * @param ys
   *          The Y values of the point list
   * @param count
   *          The number of elements int the point list
   */
  public PointSet(int[] xs, int[] ys, int count) {
    // Only the first count entries are copied; shorter arrays throw.
    this.count = count;
    this.xs = new int[this.count];
    this.ys = new int[this.count];
    for (int i = 0; i < this.count; i++) {
      this.xs[i] = xs[i];
      this.ys[i] = ys[i];
    }
  }

  /**
   * True when the point lies inside the convex polygon of the set or on its edge: it is on the
   * same side of every edge, whichever way round the points go.
   */
  public boolean accepts(int x, int y) {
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

  /**
   * Find the bounding box of the point set
   * 
   * @return The bounding box of the point set, or null if it is empty
   */
  public Rect bounds() {
    // The sentinels assume coordinates between 0 and 32767.
    int minX = 32767;
    int minY = 32767;
    int maxX = -1;
    int maxY = -1;
    for (int i = 0; i < count; i++) {
      minX = (xs[i] < minX) ? xs[i] : minX;
      maxX = (xs[i] > maxX) ? xs[i] : maxX;
      minY = (ys[i] < minY) ? ys[i] : minY;
      maxY = (ys[i] > maxY) ? ys[i] : maxY;
    }
    // Null is also returned when all points share a column or row, giving zero width or height.
    // Otherwise width is maxX - minX, so xs 2 and 5 give 3.
    if ((minX < maxX) && (minY < maxY)) {
      return new Rect(minX, minY, maxX - minX, maxY - minY);
    } else {
      return null;
    }
  }

}
