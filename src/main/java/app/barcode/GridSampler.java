/*
 * Samples a module grid from a binarized image region, given four corner points of a
 * quadrilateral. Grid lines come from dividing opposite edges into equal parts, and intersect
 * finds where two such lines cross. index_points then reads the module at a crossing as 1 for
 * black. score rates how well alternating light and dark modules show along a path through the
 * corners, and adjustCorners searches corner offsets for the best score. scanTiming walks a grid
 * line pixel by pixel and records module centers into time1 or time2, and all image access uses
 * region coordinates, the image position minus the region's left and top.
 */
package app.barcode;

public class GridSampler {
    /**
     * Region whose left and top turn image coordinates into indexes of m.
     */
    private Rect bb;
    /**
     * Pixel values indexed [x][y]; 0 counts as black and any other value as light.
     */
    private byte[][] m;
    public Point[] corners; // array of four double-pairs
    private int width;
    private int height;
    /**
     * Together with width and height, these decide in adjustCorners whether corners 1 and 3 move
     * along with corner 2.
     */
    private int horizontal_shift;
    private int vertical_shift;
    private AztecCodeReader reader;
    /**
     * Module centers in image coordinates found by scanTiming with time false (time1) or true
     * (time2); null until a scan accepts its run count.
     */
    private Pair[] time1;
    private Pair[] time2;
    public GridSampler(AztecCodeReader reader, Point[] corners, int width, int height, int horizontal_shift, int vertical_shift) {
        this.reader = reader;
        this.bb = reader.region;
        m = reader.image;
        this.width = width;
        this.height = height;
        this.horizontal_shift = horizontal_shift;
        this.vertical_shift = vertical_shift;
        time1 = null;
        time2 = null;
        this.corners = new Point[corners.length];
        // Each corner is copied, so adjustCorners moves only these copies and the caller's points
        // stay where they are.
        for (int i = 0; i < corners.length; i++)
            this.corners[i] = new Point(corners[i].x, corners[i].y);
    }
    /**
     * Drops the references to the image, region and corners; score, adjustCorners, intersect and
     * scanTiming all dereference them, so none of them can run afterward.
     */
    public void release() {
        bb = null;
        m = null;
        corners = null;
    }
    // Intersect lines
    private Pair intersect
        (int horizontal_index, int vertical_index,
            int width, int height) {
        // Points at fraction (horizontal_index+1)/(height+2) along edges 0-1 and 3-2 define one
        // line, and points at (vertical_index+1)/(width+2) along edges 0-3 and 1-2 define the
        // other. Their crossing is rounded and made region-relative. Index -1 gives fraction 0, an
        // edge itself, and with height 5 index 5 gives 6/7, one step short of the far edge.
        double x1 = corners[0].x +
            ((corners[1].x - corners[0].x)*(horizontal_index + 1))/(height + 2);
        double y1 = corners[0].y +
            ((corners[1].y - corners[0].y)*(horizontal_index + 1))/(height + 2);
        double x2 = corners[3].x +
            ((corners[2].x - corners[3].x)*(horizontal_index + 1))/(height + 2);
        double y2 = corners[3].y +
            ((corners[2].y - corners[3].y)*(horizontal_index + 1))/(height + 2);
        double x3 = corners[0].x +
            ((corners[3].x - corners[0].x)*(vertical_index + 1))/(width + 2);
        double y3 = corners[0].y +
            ((corners[3].y - corners[0].y)*(vertical_index + 1))/(width + 2);
        double x4 = corners[1].x +
            ((corners[2].x - corners[1].x)*(vertical_index + 1))/(width + 2);
        double y4 = corners[1].y +
            ((corners[2].y - corners[1].y)*(vertical_index + 1))/(width + 2);
        // x numerator
        double a = (x2 - x1)*(x3*y4 - y3*x4) - (x4 - x3)*(x1*y2 - y1*x2);
        // y numerator
        double b = (y3 - y4)*(x1*y2 - y1*x2) - (y1 - y2)*(x3*y4 - y3*x4);
        // denominator
        double c = (x1 - x2)*(y3 - y4) - (y1 - y2)*(x3 - x4);
        return new Pair((int) ((a/c) + 0.5) - bb.left, (int) ((b/c) + 0.5) - bb.top);
    }
    /**
     * Walks two segments inside the quadrilateral, sampling horizontal+1 and then vertical+1
     * evenly spaced pixels. It counts the samples that fit an alternating pattern, light at even
     * steps and black at odd ones, while samples outside the region count for nothing. Both
     * arguments must be positive, since both divide.
     */
    public int score(int horizontal, int vertical) {
        double x[] = new double[4];
        double y[] = new double[4];
        for (int i = 0; i < 4; i++) {
            x[i] = corners[i].x;
            y[i] = corners[i].y;
        }
        // The first segment starts one step from corner 1 toward corner 3 and ends one step from
        // corner 2 toward corner 0. A step is 1/(horizontal+2) of the gap in x and 1/(vertical+2)
        // of the gap in y.
        double x3 = x[1] + (x[3] - x[1])/(horizontal + 2);
        double y3 = y[1] + (y[3] - y[1])/(vertical + 2);
        double x2 = x[2] - (x[2] - x[0])/(horizontal + 2);
        double y2 = y[2] - (y[2] - y[0])/(vertical + 2);
        int score = 0;
        for (int i = 0; i <= horizontal; i++) {
            double px = x3 + ((x2 - x3)*i)/horizontal;
            double py = y3 + ((y2 - y3)*i)/horizontal;
            int hidx = (int) (px + 0.5) - bb.left;
            int vidx = (int) (py + 0.5) - bb.top;
            if (hidx >= 0 && hidx < m.length && vidx >= 0 && vidx < m[0].length) {
                boolean is_black = m[hidx][vidx] == 0;
                if (i % 2 == 0 && ! is_black)
                    score++;
                if (i % 2 != 0 && is_black)
                    score++;
            }
        }
        // The second segment continues from that end to a point one step from corner 3 toward
        // corner 1.
        x3 = x2;
        y3 = y2;
        x2 = x[3] - (x[3] - x[1])/(horizontal + 2);
        y2 = y[3] - (y[3] - y[1])/(vertical + 2);
        for (int i = 0; i <= vertical; i++) {
                double px = x3 + ((x2 - x3)*i)/vertical;
                double py = y3 + ((y2 - y3)*i)/vertical;
                int hidx = (int) (px + 0.5) - bb.left;
                int vidx = (int) (py + 0.5) - bb.top;
                if (hidx >= 0 && hidx < m.length && vidx >= 0 && vidx < m[0].length) {
                    boolean is_black = m[hidx][vidx] == 0;
                    if (i % 2 == 0 && ! is_black)
                        score++;
                    if (i % 2 != 0 && is_black)
                        score++;
                }
        }
        // The result is scaled by horizontal+vertical rather than by the sample count: with both
        // at 5, up to 12 samples can match, so a perfect pattern scores 120.
        return (score * 100)/(horizontal + vertical);
    }
    /**
     * Tries every offset from -magnitude to magnitude in x and y, (2*magnitude+1)^2 trials in all,
     * while corner 0 stays fixed. It then applies the offset at the middle of the best-scoring
     * range.
     */
    public void adjustCorners(int horizontal, int vertical, int magnitude) {
        score(horizontal, vertical);
        double x[] = new double[4];
        double y[] = new double[4];
        // The originals are saved, so each trial and the final placement are offset from them
        // rather than from the previous trial.
        for (int i = 0; i < 4; i++) {
            x[i] = corners[i].x;
            y[i] = corners[i].y;
        }
        // min x, max x, best score, min y, max y of the best offsets
        int[] max_int_magnitude =
            new int[] { -1, -1, -1, -1, -1 };
        for (int i = - magnitude; i <= magnitude; i++) {
            for (int beta = - magnitude; beta <= magnitude; beta++) {
                corners[2].x = x[2] + i;
                corners[2].y = y[2] + beta;
                // Corner 2 always moves. Corner 1 follows only when horizontal_shift is 0 and
                // vertical_shift is below height-1, and corner 3 only when vertical_shift is 0 and
                // horizontal_shift is below width-1, using the constructor's width and height.
                if (this.horizontal_shift == 0 &&
                    this.vertical_shift < this.height - 1) {
                    corners[1].x = x[1] + i;
                    corners[1].y = y[1] + beta;
                }
                if (this.vertical_shift == 0 &&
                    this.horizontal_shift < this.width - 1) {
                    corners[3].x = x[3] + i;
                    corners[3].y = y[3] + beta;
                }
                int score = score(horizontal, vertical);
                // The first trial always wins, since the best score starts at -1. A tie widens the
                // x and y ranges separately, so the chosen offset need not be a pair that reached
                // the best score.
                if (score > max_int_magnitude[2]) {
                    max_int_magnitude[0] = i;
                    max_int_magnitude[1] = i;
                    max_int_magnitude[2] = score;
                    max_int_magnitude[3] = beta;
                    max_int_magnitude[4] = beta;
                }
                else if (score == max_int_magnitude[2]) {
                    if (i < max_int_magnitude[0])
                        max_int_magnitude[0] = i;
                    if (i > max_int_magnitude[1])
                        max_int_magnitude[1] = i;
                    if (beta < max_int_magnitude[3])
                        max_int_magnitude[3] = beta;
                    if (beta > max_int_magnitude[4])
                        max_int_magnitude[4] = beta;
                }
            }
        }
        // Midpoint of each tie range, with integer division truncating toward zero: best x offsets
        // -1, 0 and 3 give (-1+3)/2 = 1.
        int offsetX =
            (max_int_magnitude[0] + max_int_magnitude[1])/2;
        int offsetY =
            (max_int_magnitude[3] + max_int_magnitude[4])/2;
        corners[2].x = x[2] + offsetX;
        corners[2].y = y[2] + offsetY;
        if (this.horizontal_shift == 0 &&
            this.vertical_shift < this.height - 1) {
            corners[1].x = x[1] + offsetX;
            corners[1].y = y[1] + offsetY;
        }
        if (this.vertical_shift == 0 &&
            this.horizontal_shift < this.width - 1) {
            corners[3].x = x[3] + offsetX;
            corners[3].y = y[3] + offsetY;
        }
    }
    /**
     * Walks the pixel line between two grid crossings and splits its samples into runs of equal
     * value. When the run count fits, it keeps the centers of the inner runs. With time set, the
     * vertical index is fixed at horizontal and the horizontal index runs from -1 to vertical;
     * otherwise the horizontal index is fixed at vertical and the vertical index runs from -1 to
     * horizontal.
     */
    public void scanTiming(boolean time, int horizontal, int vertical) {
        Pair p1;
        Pair p2;
        if (time) {
            p1 = intersect(-1, horizontal, horizontal, vertical);
            p2 = intersect(vertical, horizontal, horizontal, vertical);
        }
        else {
            p1 = intersect(vertical, -1, horizontal, vertical);
            p2 = intersect(vertical, horizontal, horizontal, vertical);
        }
        int sx0 = p1.first; int sy0 = p1.second;
        int sx1 = p2.first; int sy1 = p2.second;
        int dx = Math.abs(sx1 - sx0);
        int dy = Math.abs(sy1 - sy0);
        // steep is true when the line runs further in x, so x steps on every pixel and y steps
        // only when the error term goes negative.
        boolean steep = dx > dy;
        int p = steep ? dx : dy;
        int d = steep ? dy : dx;
        // The error term starts at half the major length, and count gives one sample per pixel on
        // the major axis, both ends included.
        int err = p/2;
        int count = Math.max(dx, dy) + 1;
        int[] sample = new int[count];
        int x = sx0;
        int y = sy0;
        Pair[] points = new Pair[count];
        int z = 0;
        // Walk the line between both points and sample each pixel on it
        while (z < count) {
            points[z] = new Pair(x, y);
            // Pixels outside the region sample as 1, which counts as light.
            if (x < 0 || x >= this.m.length || y < 0 || y >= this.m[0].length)
                sample[z] = 1;
            else
                sample[z] = m[x][y];
            err -= d;
            boolean step = false;
            if (err < 0) {
                step = true;
                err += p;
            }
            // The loop stops once the major coordinate reaches its end, so the last sample is the
            // second crossing.
            if (steep) {
                if (x == sx1)
                    break;
                x += sx0 < sx1 ? 1 : -1;
                if (step)
                    y += sy0 < sy1 ? 1 : -1;
            }
            else {
                if (y == sy1)
                    break;
                y += sy0 < sy1 ? 1 : -1;
                if (step)
                    x += sx0 < sx1 ? 1 : -1;
            }
            z++;
        }
        // current counts runs. When run k ends, the midpoint of its pixel indexes goes to
        // index_points[k+1], so the first run lands at index 2. The final run never ends inside
        // the loop and is not stored, and the length check keeps extra runs from overflowing the
        // array.
        int current = 1;
        int fB = sample[0];
        int start = 0;
        int[] index_points = new int[Math.max(vertical, horizontal) + 3];
        for (int P = 1; P < count; P++) {
            if (sample[P] != fB) {
                current++;
                fB = sample[P];
                int middle = (start + P)/2;
                if (current < index_points.length)
                    index_points[current] = middle;
                start = P;
            }
        }
        // A scan is accepted only with exactly vertical+2 runs starting on black; entries 3 to
        // vertical+2 then hold runs 2 to vertical+1. For example, with vertical 3 the runs black,
        // light, black, light, black yield the three middle centers, shifted back to image
        // coordinates.
        if (time &&
            current == vertical + 2 && sample[0] == 0) {
                time2 = new Pair[vertical];
                for (int i = 0; i < vertical; i++)
                        time2[i] =
                            new Pair(points[index_points[i + 3]].first +
                                            bb.left,
                                            points[index_points[i + 3]].second +
                                            bb.top);
        }
        else if (! time &&
            current == horizontal + 2 && sample[0] == 0) {
                // Same rule with horizontal: horizontal+2 runs starting on black fill time1;
                // otherwise time1 and time2 keep their previous values.
                time1 = new Pair[horizontal];
                for (int i = 0; i < horizontal; i++)
                        time1[i] =
                            new Pair(points[index_points[i + 3]].first +
                                            bb.left,
                                            points[index_points[i + 3]].second +
                                            bb.top);
        }
    }
    /**
     * Reads the module at a grid crossing: 1 if its pixel is black, 0 if it is light or outside
     * the region. p.first, the x coordinate, indexes m first, as in score.
     */
    public int index_points(int horizontal_index, int vertical_index,
                                int horizontal, int vertical) {
        Pair p = intersect(horizontal_index, vertical_index,
                            horizontal, vertical);
        int rowIndex = p.first;
        int columnIndex = p.second;
        if (rowIndex < 0 || rowIndex >= m.length ||
            columnIndex < 0 || columnIndex >= m[0].length)
            return 0;
        return m[rowIndex][columnIndex] == 0 ? 1 : 0;
    }
}
