package app.barcode;

/**
 * Maps module coordinates to image pixels. Version 1 works from the three finder centres directly.
 * Higher versions fill a grid of Scanlines, where left is a module position and right is its
 * fitted image point.
 */
public class GridTransform {
  private int version;
  private ImageScanner image;
  private int threshold;
  
  private Candidate topLeft;
  private Candidate topRight;
  private Candidate bottomLeft;
  
  private Scanline[][] grid;
  

  public GridTransform(int version0, ImageScanner image0, int threshold0, Candidate topLeft0, Candidate topRight0, Candidate bottomLeft0) {		

    version = version0;
    image = image0;
    threshold = threshold0;

    topLeft = topLeft0;
    topRight = topRight0;
    bottomLeft = bottomLeft0;
    
    // Version 1 leaves grid null, which is why mapPoint sends it to mapDirect.
    if (version == 1)
    	return;
    
    int dim = Geometry.dimension(version);

    grid = new Scanline[dim][];
    for (int j = 0; j < dim; j++)
      grid[j] = new Scanline[dim];
    
    for (int row = 0; row < dim; row++)
    	for (int col = 0; col < dim; col++)
    		grid[row][col] = new Scanline(Geometry.modulePosition(version, col, row));

    grid[0][0] = new Scanline(Geometry.modulePosition(version, 0, 0));
    grid[0][dim-1] = new Scanline(Geometry.modulePosition(version, dim-1, 0));
    grid[dim-1][0] = new Scanline(Geometry.modulePosition(version, 0, dim-1));
   
    // These three image points seed every fit below. Each later cell is extrapolated from
    // neighbours that are already fitted, so the fill order must set o, u and v before their
    // target.
    grid[0][0].setRight(topLeft.getCenter());
    grid[0][dim-1].setRight(topRight.getCenter());
    grid[dim-1][0].setRight(bottomLeft.getCenter());
    
    // (1) fit cells adjacent to the three finder patterns
    
    if (version < 7)
    	fitCell(grid[1][1], grid[0][0], grid[0][1], grid[1][0], true);
    else {
        fitCell(grid[0][1], grid[0][0], grid[0][dim-1], grid[dim-1][0], true);
        fitCell(grid[1][0], grid[0][0], grid[0][dim-1], grid[dim-1][0], true);
        fitCell(grid[1][1], grid[0][0], grid[0][1], grid[1][0], true);
    	
        // In pass k, row 0 and column 0 are fitted first, then m rises from 1, so every neighbour
        // used was fitted earlier in this pass or in pass k-1. At k = dim-1 the edge cells are the
        // finder cells and keep their seeded centres.
        for (int k = 2; k < dim; k++) {		
        	// guess the position for the alignment patterns
          if (k == dim-2) {
            // The next edge cell here is a finder cell, so it serves as u in place of the row-1
            // cell two steps back.
            fitCell(grid[0][k], grid[0][k-1], grid[0][k+1], grid[1][k-1], true);
            fitCell(grid[k][0], grid[k-1][0], grid[k+1][0], grid[k-1][1], true);
          }
          else if (k < dim-2) {
            fitCell(grid[0][k], grid[0][k-1], grid[1][k-2], grid[1][k-1], true);
            fitCell(grid[k][0], grid[k-1][0], grid[k-2][1], grid[k-1][1], true);
          }
          
          // use data cells near top-left finder as a starting point
          for (int m = 1; m < k; m++) {
            fitCell(grid[m][k], grid[m-1][k-1], grid[m-1][k], grid[m][k-1], true);
            fitCell(grid[k][m], grid[k-1][m-1], grid[k-1][m], grid[k][m-1], true);
          }
          fitCell(grid[k][k], grid[k-1][k-1], grid[k-1][k], grid[k][k-1], true);
        }
    }
    
    // (2) correct estimate for the three finder patterns
    
    if (version < 7) {
      // mapCell takes cell (1,1) as the fourth corner of the finder centres, at module size-4 on
      // both axes, so the alignment cell moves 3 modules out to it, fitted without the window search.
      Scanline topLeftFP = new Scanline(new Pair(grid[1][1].getLeft().first + 3,
        grid[1][1].getLeft().second + 3));
      fitCell(topLeftFP, grid[1][1], grid[0][1], grid[1][0], false);
      grid[1][1] = topLeftFP;
    }
    else {
      // The finder cells are refitted from their fitted neighbours without the window search. The
      // module position moves 3 toward the interior: +3 on both axes for top-left, -3 on x for
      // top-right, -3 on y for bottom-left.
      Scanline topLeftFP = new Scanline(new Pair(grid[0][0].getLeft().first + 3,
          grid[0][0].getLeft().second + 3));
      fitCell(topLeftFP, grid[0][0], grid[0][1], grid[1][0], false);
      grid[0][0] = topLeftFP;

      Scanline topRightFP = new Scanline(new Pair(grid[0][dim-1].getLeft().first - 3,
        grid[0][dim-1].getLeft().second + 3));
      fitCell(topRightFP, grid[0][dim-1], grid[0][dim-2], grid[1][dim-1], false);
      grid[0][dim-1] = topRightFP;
      
      Scanline bottomLeftFP = new Scanline(new Pair(grid[dim-1][0].getLeft().first + 3,
          grid[dim-1][0].getLeft().second - 3));
      fitCell(bottomLeftFP, grid[dim-1][0], grid[dim-2][0], grid[dim-1][1], false);
      grid[dim-1][0] = bottomLeftFP;
    }

  }
  
  // strategy: fit a linear model based on three points (the midpoints of each
  // image cell along with target points). Apply that linear model to adjust the
  // target points for the next set of points. Repeat as necessary
  private void fitCell(Scanline target, Scanline o, Scanline u, Scanline v, boolean useAdjust) {

    // Solves the affine map from module offsets relative to o to image offsets: image = (u0 + a*dx
    // + b*dy, v0 + c*dx + d*dy). Example: o (0,0)->(10,10), u (1,0)->(14,10), v (0,1)->(10,14)
    // gives det -1, a = d = 4, b = c = 0, so target (1,1) lands at (14,14).
    final int x0 = o.getLeft().first, y0 = o.getLeft().second;
    final double i1 = u.getLeft().first - x0, i2 = v.getLeft().first - x0;
    final double j1 = u.getLeft().second - y0, j2 = v.getLeft().second - y0;

    // det is zero when o, u and v are collinear in module space; the double divisions then give
    // infinite or NaN coefficients instead of throwing.
    final double det = i2 * j1 - i1 * j2;

    final double u0 = o.getRight().x, v0 = o.getRight().y;

    final double iu = u.getRight().x - u0, iv = u.getRight().y - v0;
    final double ju = v.getRight().x - u0, jv = v.getRight().y - v0;

    final double a = (ju * j1 - iu * j2) / det;
    final double b = (iu * i2 - ju * i1) / det;
    final double c = (jv * j1 - iv * j2) / det;
    final double d = (iv * i2 - jv * i1) / det;

    final Pair nextPoint = target.getLeft();
    final int a0 = nextPoint.first - x0, b0 = nextPoint.second - y0	;

    final double estimateX = u0 + a * a0 + b * b0;
    final double estimateY = v0 + c * a0 + d * b0;

    target.setRight(new Point(estimateX, estimateY));
    
    // Without useAdjust the target keeps the plain affine estimate.
    if (!useAdjust)
    	return;
    
    // sample a 5x5 window of pixels to comb for the locator pattern
    Point[][] colorWindow = new Point[5][];
    for (int j = 0; j < 5; j++)
    	colorWindow[j] = new Point[5];
    
    for (int y = -2; y <= 2; y++)
      for (int x = -2; x <= 2; x++) {
	    // Samples are one module apart and centred on the estimate, so the window covers the
	    // 5x5-module pattern being sought.
	    colorWindow[2 + y][2 + x] = new Point(u0 + a * (a0 + x) + b * (b0 + y),
	    	    v0 + c * (a0 + x) + d * (b0 + y));
      }
    
    // attempt to find an appropriate alignment about each support point
    
    int diameter = 1, index = 0, pivot = 0;
    Point bestAdjust = new Point(estimateX, estimateY);
    double adjX = 0, adjY = 0;
    int bestMatch = -1;

    // Twenty-five terms of +1 or -1 give an odd total from -25 to 25. Because bestMatch starts at
    // -1, bestAdjust leaves the plain estimate only once some offset scores at least 1.
    do {
      int totalMatch = 0;

      // score the sampled window against the expected pattern: dark border
      // and center, light ring in between
      
      for (int y = -2; y <= 2; y++)
        for (int x = -2; x <= 2; x++) {
    	  final boolean getColor = image.pixelAt((int)(colorWindow[2 + y][2 + x].x + adjX),
    		  (int)(colorWindow[2 + y][2 + x].y + adjY)) < threshold;
          if ((getColor && (y == -2 || y == 2 || x == -2 || x == 2 || (x == 0 && y == 0)))
        		  || (!getColor && y >= -1 && y <= 1 && x >= -1 && x <= 1 && !(x == 0 && y == 0)))
            totalMatch++;
          else
            totalMatch--;
        }
      
      // traverse the offsets from the estimate in a spiral.
      // we're done on a perfect match, or when the spiral is exhausted
      
      if (totalMatch > bestMatch) {
        bestMatch = totalMatch;
        bestAdjust = new Point(estimateX + adjX, estimateY + adjY);
      }
      
      if (totalMatch == 25) // terminate early if we have a perfect match
    	  break;

      // Each step moves half a module, along (a, c) for x or (b, d) for y. pivot cycles +x, -y,
      // -x, +y, and the run length grows every second turn: 1,1,2,2,...,6,6. The loop ends when a
      // run would reach 7, after scoring 43 offsets within three half-modules of the estimate on
      // each axis.
      index++;

      if (index > diameter) {
        index = 1;
        pivot++;

        if (pivot == 4)
          pivot = 0;

        if (pivot % 2 == 0)
          ++diameter;
      }


          if (pivot == 0) {
	          adjX = adjX + a / 2;
      		  adjY = adjY + c / 2;
            continue;
          }
		  if (pivot == 1) {
	        adjX = adjX - b / 2;
	        adjY = adjY - d / 2;
	        continue;
	      }
		  if (pivot == 2) {
	      	adjX = adjX - a / 2;
	      	adjY = adjY - c / 2;
            continue;
          }
		
		  if (pivot == 3) {
			adjX = adjX + b / 2;
            adjY = adjY + d / 2;
          }
    } while (diameter < 7);

    // Largest pixel change for a one-module step along either grid axis.
    double maxAdj = Math.max(Math.abs(Math.max(Math.abs(Math.max(Math
        .abs(a), Math.abs(b))), Math.abs(c))), Math.abs(d));

    // fine-tune by searching for the centroid of the 'on' pixels found within
    // the covering region (only when a module spans more than three pixels)

    if (maxAdj > 3) {
      // bottom, top, left, and right coordinates for point in terms of the
      // original image. distance is in terms of best guess for the rotated grid
      int bottom = (int) (bestAdjust.y - maxAdj), t = (int) (bestAdjust.y + maxAdj);
      int l = (int) (bestAdjust.x - maxAdj), r = (int) (bestAdjust.x + maxAdj);

      // Integer sums and integer division truncate the centroid to whole pixels.
      int totalColor = 0, sumX = 0, sumY = 0;

      for (int y = bottom; y <= t; y++) {
        for (int x = l; x <= r; x++)
          if (image.pixelAt(x, y) < threshold) {
            sumX += x;
            sumY += y;
            totalColor++;
          }
      }

      // If the square holds no dark pixel, the spiral result stands.
      if (totalColor > 0) {
        bestAdjust.x = sumX / totalColor;
        bestAdjust.y = sumY / totalColor;
      }
    }

    target.setRight(bestAdjust);
  }

  /**
   * The result is written into source and returned; a null source gets a new Pair. finderOffset is
   * used only for version 1.
   */
  public Pair mapPoint(Pair target, Pair source, Pair finderOffset) {
    if (source == null)
      source = new Pair(0, 0);

    if (version == 1)
      return mapDirect(target, source, finderOffset);
    else
      return mapCell(target, source);
  }

  private Pair mapCell(Pair target, Pair source) {
    int col = 0, row = 0;

    // Below version 7 the lookup stays at cell (0,0). Otherwise the search starts at the
    // second-to-last position, so col and row never exceed sp.length - 2. A coordinate equal to
    // sp[j] falls into the cell below it because the test is strict.
    if (version >= 7) {
      int sp[] = Geometry.alignmentPositions(version);

      for (int j = sp.length - 2; j >= 0; j--)
        if (target.first > sp[j]) {
          col = j;
          break;
        }

      for (int j = sp.length - 2; j >= 0; j--)
        if (target.second > sp[j]) {
          row = j;
          break;
        }
    }

    final Scanline a = grid[row][col], b = grid[row][col + 1];
    final Scanline c = grid[row + 1][col], d = grid[row + 1][col + 1];

    // Fractions of the way from a toward b and from a toward c. Corners with equal module
    // positions make these infinite or NaN.
    final double xf = (double) (target.first - a.getLeft().first)
      / (b.getLeft().first - a.getLeft().first), yf = (double) (target.second - a
      .getLeft().second) / (c.getLeft().second - a.getLeft().second); // (xf,yf)
    // ~=
    // (1.0,
    // 1.0)
    // =
    // d

    // compute contribution that each corner exerts in mapping to the result.

    final double ux = a.getRight().x * (1.0 - xf) + b.getRight().x * xf;

    final double vy = a.getRight().y * (1.0 - yf) + c.getRight().y * yf;

    final double wx = c.getRight().x * (1.0 - xf) + d.getRight().x * xf;
    final double wy = b.getRight().y * (1.0 - yf) + d.getRight().y * yf;

    // Bilinear blend done per axis: at xf = yf = 0.5 each output is the mean of the four corners.
    final double x = ux * (1.0 - yf) + wx * yf;
    final double y = vy * (1.0 - xf) + wy * xf;

    // The cast truncates toward zero, so 12.9 becomes 12.
    source.first = (int) x;
    source.second = (int) y;

    return source;
  }

  private Pair mapDirect(Pair target, Pair source, Pair alignTarget) {
    // Both branches compute the same point: target.first runs toward topRight and target.second
    // toward bottomLeft. orientation only decides which finder vector supplies wx and hy for the
    // alignTarget correction.
    final double width = topRight.getCenter().x - topLeft.getCenter().x;
    final double height = topRight.getCenter().y - topLeft.getCenter().y;
    final boolean orientation = Math.abs(width) > Math.abs(height);

    // Module distance between finder centres, with the top-left centre at module 3. For version 1
    // it is 14, so target (17,3) maps exactly onto the top-right centre.
    final double scale = version * 4 + 10;

    double x = topLeft.getCenter().x;
    double y = topLeft.getCenter().y;
    double wx, hy;

    if (orientation) {
      wx = topRight.getCenter().x - topLeft.getCenter().x;
      final double wy = topRight.getCenter().y - topLeft.getCenter().y;
      final double hx = bottomLeft.getCenter().x - topLeft.getCenter().x;
      hy = bottomLeft.getCenter().y - topLeft.getCenter().y;

      x += ((target.first - 3) * wx + (target.second - 3) * hx)
        / scale;
      y += ((target.second - 3) * hy + (target.first - 3) * wy)
        / scale;
    } else {
      wx = bottomLeft.getCenter().x - topLeft.getCenter().x;
      final double wy = bottomLeft.getCenter().y - topLeft.getCenter().y;
      final double hx = topRight.getCenter().x - topLeft.getCenter().x;
      hy = topRight.getCenter().y - topLeft.getCenter().y;

      x += ((target.second - 3) * wx + (target.first - 3) * hx)
        / scale;
      y += ((target.first - 3) * hy + (target.second - 3) * wy)
        / scale;
    }

    // this aligns the final mapped x,y coordinates with the stated
    // position of the reference point on the final grid rectangle

    if (alignTarget != null) {
      // The correction is zero at module 3 and grows linearly. At target.first = 3 + scale it adds
      // alignTarget.first * wx / (2 * p) pixels.
      final double p = version * 4 + 17;

      x += alignTarget.first * wx * (target.first - 3)
        / (scale * p * 2.0);
      y += alignTarget.second * hy * (target.second - 3)
        / (scale * p * 2.0);
    }

    source.first = (int) x;
    source.second = (int) y;

    return source;
  }
}
