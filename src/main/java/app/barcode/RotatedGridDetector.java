/*
 * Finds rotated, code-like patterns in a grayscale image and decodes them. The image is split into
 * cells, and each cell gets the share of its sampled pixels that are light at a gray level. Cells
 * whose windows mix light and dark get high scores. Starting from the highest-scoring cell, a
 * block of busy cells is grown, then its rotation is estimated from edge transitions. Dark pixels
 * are projected onto that angle to place four edges, forming a quadrilateral that is binarized and
 * passed to AztecCodeReader. The constructor must run first, because it fills the trig tables that
 * AztecCodeReader reads through its static fields.
 */
package app.barcode;

import barcode.engine.core.Detection;

import java.util.ArrayList;

// Scans the image in blocks to locate dense code-like patterns,
// then fits a rotated bounding quadrilateral around each and runs full decoding.
public class RotatedGridDetector extends ScanBase
{
    /**
     * Pixel size of the image being scanned. Both grid sizing and every bounds check on sampling
     * use these values.
     */
    private int imageWidth, imageHeight;
    /**
     * Number of table steps per half turn: index i stands for i*180/100 degrees, and the tables
     * hold 2*angleSteps entries covering a full turn.
     */
    private static int angleSteps = 100;
    /**
     * Divisor applied to an angle index when storing into a line histogram, and multiplier applied
     * on the way back out; at 1 the bins match the table steps one to one.
     */
    private static int binScale = 1;
    /**
     * Fifty table steps make a quarter turn, so theta + quarterOffset is the perpendicular
     * direction. The same value is also the base half-height used in collectLineHistogram.
     */
    private static int quarterOffset = 50;
    /**
     * Sine, cosine and tangent at each step of pi/100, for indexes 0 to 199, so any angle in a
     * full turn can be looked up without calling Math.
     */
    private double sinTable[] = new double[ angleSteps * 2 ];
    private double cosTable[] = new double[ angleSteps * 2 ];
    private double tanTable[] = new double[ angleSteps * 2 ];
    /**
     * Pixel size of one vote cell; every grid coordinate in detectGrid is multiplied by these
     * values to get back to pixels.
     */
    private int cellWidth, cellHeight;
    /**
     * Pixels are sampled every third pixel in each direction inside a cell, so a 20x20 cell gives
     * at most 7x7 samples.
     */
    private static int sampleStep = 3;

    /**
     * Sets cell size from the hint size: 2*size when size exceeds 10, otherwise 20, and always 10
     * when both image sides are under 300. Example: size 15 on a 640x480 image gives 30x30 cells.
     */
    public RotatedGridDetector( int width, int height, int size )
    {
        int guard = Rect.loopGuard;

        // Fills all three tables. Like the other loops here, it runs in full only while
        // Rect.loopGuard is zero.
        for ( int i = 0; i < angleSteps * 2; i++ )
        {
            double angleRad = Math.PI * i / ( double ) angleSteps;
            sinTable[i] = Math.sin( angleRad );
            cosTable[i] = Math.cos( angleRad );
            tanTable[i] = Math.tan( angleRad );

            if ( guard != 0 ) {
                break;
            }
        }

        // Hands the tables to AztecCodeReader as shared static state. Each new detector overwrites
        // them with identical values.
        AztecCodeReader.cosTable = cosTable;
        AztecCodeReader.sinTable = sinTable;
        AztecCodeReader.tanTable = tanTable;
        imageWidth = width;
        imageHeight = height;

        if ( size > 10 ) {
            cellWidth = size * 2;
            cellHeight = size * 2;
        }
        else {
            cellWidth = 20;
            cellHeight = 20;
        }

        if ( width < 300 && height < 300 ) {
            cellWidth = cellHeight = 10;
        }

        threshold = 20;
    }
    /**
     * These overrides return fixed placeholder values; the detection work is done only through
     * detectGrid.
     */
    @Override public boolean isValid() { return true; }
    @Override public double primaryScore() { return 0.0; }
    @Override public double secondaryScore() { return 0.0; }
    @Override public int decode( int dpi ) { return -1; }
    @Override public String lookup( String key ) { return ""; }
    @Override public int measure( int x, int y, int size, int[] values, int offset, int count ) { return -1; }
    @Override public void link( int index, int[] values, TextLine first, TextLine second ) {}

    /**
     * Runs the full search and appends each decoded result to candidates, skipping any whose
     * bounds overlap an existing entry. level is the gray threshold: pixels at or above it count
     * as light. It may be replaced by a snapped level from the histogram.
     */
    public void detectGrid( ImageScanner scanner, int level, ArrayList<Detection> candidates, Histogram histogram )
    {
        int guard = Rect.loopGuard;

        // An image smaller than one cell cannot hold even a single grid cell, so the search does
        // nothing.
        if ( imageWidth < cellWidth || imageHeight < cellHeight ) {
            return;
        }

        // A leftover strip adds one more row only when it is at least 2 pixels. Example: height
        // 205 with 20-pixel cells gives 11 rows, while height 201 gives 10.
        int gridRows = imageHeight / cellHeight;
        if ( imageHeight % cellHeight > 1 ) {
            gridRows++;
        }

        int gridCols = imageWidth / cellWidth;
        if ( imageWidth % cellWidth > 1 ) {
            gridCols++;
        }

        int voteGrid[][] = new int[gridRows][];
        for ( int row = 0; row < gridRows; row++ )
        {
            voteGrid[row] = new int[gridCols];

            if ( guard != 0 ) {
                break;
            }
        }

        // After this call, each vote cell holds 0 to 255, scaled from the fraction of its samples
        // that are light. The returned level is used for every later step.
        level = computeVotes( scanner, level, gridRows, gridCols, voteGrid, histogram );
        int clusterGrid[][] = new int[gridRows][];

        for ( int row = 0; row < gridRows; row++ )
        {
            clusterGrid[row] = new int[gridCols];

            if ( guard != 0 ) {
                break;
            }
        }

        // Window sizes run from 1 up to the smaller grid side, capped at 10. Each size adds into
        // clusterGrid, so cells that are busy at many scales rise highest.
        int maxBlock = Math.min( gridCols, gridRows );
        if ( maxBlock > 10 ) {
            maxBlock = 10;
        }

        for ( int block = 1; block <= maxBlock; block++ )
        {
            accumulateWindows( voteGrid, block, clusterGrid );

            if ( guard != 0 ) {
                break;
            }
        }

        Rect imageRect = new Rect( 0, 0, imageWidth, imageHeight );
        int peakX = -1;
        int peakY = -1;
        // Quads that have already been decoded. A new quad touching any of them is not decoded
        // again.
        ArrayList<RegionChecker> discarded = new ArrayList<RegionChecker>();
        // Block rectangles already tried, in grid units, so the same block reached from a
        // different peak is not processed twice.
        ArrayList<Rect> visitedBlocks = new ArrayList<Rect>();

        // Each pass takes the strongest remaining cluster cell. The loop ends when no positive
        // cell is left or when findBlockRegion reports an empty region.
        while ( true )
        {
            // Clearing the previous peak is what makes progress: without it, findMaxPoint would
            // return the same cell forever whenever a block is rejected.
            if ( peakX != -1 ) {
                clusterGrid[peakY][peakX] = 0;
            }

            Pair peak = findMaxPoint( clusterGrid );
            peakX = peak.first;
            peakY = peak.second;

            // findMaxPoint returns (0,0) when nothing is positive, so a zero value here means the
            // grid is exhausted.
            if ( clusterGrid[peakY][peakX] == 0 ) {
                break;
            }

            // Returns null for a block too weak for its size, which moves on to the next peak.
            // Returns an empty rectangle when the peak itself is too uniform, which ends the whole
            // search.
            Rect block = findBlockRegion( peakX, peakY, voteGrid, histogram );

            if ( block == null ) {
                continue;
            }

            // Weaker peaks are not tried once one peak is too uniform; peaks are taken in
            // descending score order.
            if ( block.width == 0 && block.height == 0 ) {
                break;
            }

            boolean seen = false;

            // Bounds equality through sameBounds is the test here, not overlap, so partly
            // overlapping blocks are still processed.
            for ( Rect visited : visitedBlocks )
            {
                if ( visited.sameBounds( block ) ) {
                    seen = true;
                    break;
                }

                if ( guard != 0 ) {
                    break;
                }
            }

            if ( seen ) {
                if ( guard != 0 ) {
                    break;
                }

                continue;
            }

            visitedBlocks.add( block );
            // Converts the block from cell units to pixels and clips it to the image. The last row
            // or column can otherwise extend past the edge.
            Rect pixelRect = new Rect( block.left * cellWidth, block.top * cellHeight,
                                       block.width * cellWidth, block.height * cellHeight );
            pixelRect = pixelRect.intersect( imageRect );
            Pair blockCenter = new Pair( pixelRect.left + pixelRect.width / 2,
                                         pixelRect.top + pixelRect.height / 2 );
            // The angle is a table index from 0 to 49, a first-quadrant rotation in 1.8-degree
            // steps. The four-way folding in findDominantAngle makes a quarter turn equivalent.
            int angle = estimateAngle( scanner, level, pixelRect, blockCenter );
            // Four histograms of dark-pixel distance from the block center: index 0 and 2 along
            // the angle and against it, index 1 and 3 along the perpendicular and against it.
            int projections[][] = buildProjection( scanner, level, angle, pixelRect, blockCenter );
            RegionChecker quad = null;
            Rect cellRect = null;
            AztecCodeReader grid = null;

            // Tries a cut at half the average density, then at a third. The second pass lets the
            // edges reach further out when the first quad fails to decode.
            for ( int size = 2; size < 4; size++ )
            {
                grid = null;
                int edges[] = new int[4];

                for ( int side = 0; side < 4; side++ )
                {
                    edges[side] = findPeakIndex( projections[side], size );

                    if ( guard != 0 ) {
                        break;
                    }
                }

                // Checks whether any side still has dark pixels at or beyond its cut point. If so,
                // the projection is redone using only pixels inside the first quad, so clutter
                // outside no longer affects the cut.
                boolean edgeFound = false;

                for ( int side = 0; side < 4; side++ )
                {
                    for ( int edgeIdx = edges[side]; edgeIdx < projections[side].length; edgeIdx++ )
                    {
                        if ( projections[side][edgeIdx] > 0 ) {
                            edgeFound = true;
                            break;
                        }

                        if ( guard != 0 ) {
                            break;
                        }
                    }

                    if ( edgeFound || guard != 0 ) {
                        break;
                    }
                }

                // edges holds distances from blockCenter. projectQuad turns them into four corners
                // rotated by angle.
                quad = projectQuad( blockCenter, angle, edges );

                if ( edgeFound ) {
                    // Re-project inside the first quadrilateral to tighten the edges
                    int refined[][] = buildProjection( scanner, level, angle, quad, blockCenter );

                    for ( int side = 0; side < 4; side++ )
                    {
                        edges[side] = findPeakIndex( refined[side], size );

                        if ( guard != 0 ) {
                            break;
                        }
                    }

                    quad = projectQuad( blockCenter, angle, edges );
                }

                // Only left and top change below; width and height stay one cell. The same
                // rectangle is reused later to clear vote cells.
                cellRect = new Rect( 0, 0, cellWidth, cellHeight );

                // Every cell fully inside the tried quad is removed from clusterGrid, whether or
                // not decoding succeeds, so later peaks come from outside this area.
                for ( int cellCol = 0; cellCol < gridCols; cellCol++ )
                {
                    for ( int cellRow = 0; cellRow < gridRows; cellRow++ )
                    {
                        cellRect.left = cellCol * cellWidth;
                        cellRect.top = cellRow * cellHeight;

                        if ( quad.containsRect( cellRect ) ) {
                            clusterGrid[cellRow][cellCol] = 0;
                        }

                        if ( guard != 0 ) {
                            break;
                        }
                    }

                    if ( guard != 0 ) {
                        break;
                    }
                }

                // Edges 0 and 2 lie on opposite sides of the center, so their sum is the quad's
                // extent along the angle. Edges 1 and 3 give the perpendicular extent.
                int widthSum = edges[0] + edges[2];
                int heightSum = edges[1] + edges[3];

                // A quad under 10 pixels across in either direction is skipped without decoding.
                if ( widthSum < 10 || heightSum < 10 ) {
                    if ( guard != 0 ) {
                        break;
                    }

                    continue;
                }

                // Example: edge sums 40 and 60 give 1.5, which falls in the excluded band between
                // 1.3 and 1.7. Sums 30 and 90 give 3.0, which is accepted as a rectangular shape.
                double aspect = ( double ) Math.max( widthSum, heightSum ) / Math.min( widthSum, heightSum );

                if ( aspect <= 1.3 || aspect >= 1.7 && aspect <= 4.8 )
                {
                    boolean overlaps = false;

                    // A quad that shares area with an already decoded quad is dropped, so one
                    // symbol is not decoded twice under a slightly different shape.
                    for ( RegionChecker discard : discarded )
                    {
                        if ( overlaps( discard, quad ) ) {
                            overlaps = true;
                            break;
                        }

                        if ( guard != 0 ) {
                            break;
                        }
                    }

                    if ( overlaps ) {
                        quad = null;
                    }

                    if ( quad != null )
                    {
                        quad.bounds();

                        // fitGrid repeats the aspect test on corner distances. It returns null
                        // when that test fails.
                        grid = fitGrid( scanner, level, quad );

                        if ( grid != null )
                        {
                            // A reader that fails to decode, or decodes to empty text, is released
                            // so its buffers do not carry over into the next size attempt.
                            if ( !grid.tryDecode() || grid.text.length() == 0 )
                            {
                                grid.release();
                                grid = null;
                            }
                        }
                    }
                }

                if ( grid != null ) {
                    break;
                }

                if ( guard != 0 ) {
                    break;
                }
            }

            // grid is non-null here only when a size attempt decoded non-empty text.
            if ( grid != null )
            {
                // The fixed 5 and the current gray level are passed to Detection together with the
                // decoded text, the quad and the reader's orientation.
                Detection candidate = new Detection( grid.text, quad,
                                                             grid.orientation, 5, level );
                Rect candBounds = candidate.getBounds();
                boolean novel = true;

                for ( Detection existing : candidates )
                {
                    if ( existing.getBounds().overlaps( candBounds ) ) {
                        novel = false;
                        break;
                    }

                    if ( guard != 0 ) {
                        break;
                    }
                }

                // On acceptance, vote cells fully inside the quad are zeroed. This stops later
                // region growing in findBlockRegion from spreading across the decoded area.
                if ( novel ) {
                    candidates.add( candidate );
                    discarded.add( quad );

                    for ( int cellCol = 0; cellCol < gridCols; cellCol++ )
                    {
                        for ( int cellRow = 0; cellRow < gridRows; cellRow++ )
                        {
                            cellRect.left = cellCol * cellWidth;
                            cellRect.top = cellRow * cellHeight;

                            if ( quad.containsRect( cellRect ) ) {
                                voteGrid[cellRow][cellCol] = 0;
                            }

                            if ( guard != 0 ) {
                                break;
                            }
                        }

                        if ( guard != 0 ) {
                            break;
                        }
                    }

                    grid.release();
                    grid = null;
                }
            }

            if ( guard != 0 ) {
                break;
            }
        }
    }

    /**
     * The dominant angle index is scaled back by binScale, which undoes the division applied when
     * the histograms were filled.
     */
    private int estimateAngle( ImageScanner scanner, int level, Rect rect, Pair center )
    {
        int histograms[][][] = collectLineHistogram( scanner, level, rect, center );
        int bestAngle = findDominantAngle( histograms, rect );
        return bestAngle * binScale;
    }

    /**
     * Scores each angle by adding, over the four sides, the tallest distance bin. A straight edge
     * at that angle piles its transitions into one bin. Returns the best index modulo a quarter
     * turn.
     */
    private int findDominantAngle( int histograms[][][], Rect rect )
    {
        int guard = Rect.loopGuard;
        // Equals 2*angleSteps, which is 200, as allocated by collectLineHistogram.
        int numAngles = histograms[0].length;
        int amplitudes[] = new int[numAngles];

        for ( int angle = 0; angle < numAngles; angle++ )
        {
            for ( int side = 0; side < 4; side++ )
            {
                int maxBin = 0;

                for ( int idx = 0; idx < histograms[side][0].length; idx++ )
                {
                    if ( histograms[side][angle][idx] > maxBin ) {
                        maxBin = histograms[side][angle][idx];
                    }

                    if ( guard != 0 ) {
                        break;
                    }
                }

                amplitudes[angle] += maxBin;

                if ( guard != 0 ) {
                    break;
                }
            }

            if ( guard != 0 ) {
                break;
            }
        }

        int maxAngle = 0;
        int maxValue = 0;
        // Angles a quarter turn apart describe the same square grid, so the four quarters are
        // summed. With 200 angles, index 10 collects 10, 60, 110 and 160.
        int foldedAmplitudes[] = new int[numAngles / 4];

        for ( int i = 0; i < numAngles / 4; i++ )
        {
            foldedAmplitudes[i] = amplitudes[i] + amplitudes[i + numAngles / 4]
                                  + amplitudes[i + numAngles / 2] + amplitudes[i + 3 * numAngles / 4];

            if ( guard != 0 ) {
                break;
            }
        }

        // Keeps the first strictly greater value. If all sums are zero, index 0 is returned.
        for ( int j = 0; j < numAngles / 4; j++ )
        {
            if ( foldedAmplitudes[j] > maxValue ) {
                maxAngle = j;
                maxValue = foldedAmplitudes[j];
            }

            if ( guard != 0 ) {
                break;
            }
        }

        return maxAngle;
    }

    /**
     * The bounding boxes are compared first as a quick reject. Then the result is true if any
     * vertex of one region lies inside the other. Two quads crossing like a plus sign with no
     * vertex inside each other count as not overlapping.
     */
    private boolean overlaps( PointSet region1, PointSet region2 )
    {
        int guard = Rect.loopGuard;

        if ( !region1.bounds().overlaps( region2.bounds() ) ) {
            return false;
        }

        for ( int i = 0; i < region1.count; i++ )
        {
            if ( region2.accepts( region1.xs[i], region1.ys[i] ) ) {
                return true;
            }

            if ( guard != 0 ) {
                break;
            }
        }

        for ( int i = 0; i < region2.count; i++ )
        {
            if ( region1.accepts( region2.xs[i], region2.ys[i] ) ) {
                return true;
            }

            if ( guard != 0 ) {
                break;
            }
        }

        return false;
    }

    /**
     * Finds where a distance histogram stops being part of the code. First it grows a run until
     * density drops below a 25th of the run average. Then it walks back to the last bin above
     * average/threshold and returns one past it. Example: 100,100,100,100,2,1 stops at index 4
     * with average 100. With threshold 2 the walk back keeps index 3, so it returns 4.
     */
    private int findPeakIndex( int histogram[], int threshold )
    {
        int guard = Rect.loopGuard;
        // Bin 0 starts the running sum, so the first average divides by a run length of 1, not 0.
        int totalCount = histogram[0];
        int runLength = 1;

        // Grow the run until a value and its successor fall below a 25th of the running average
        while ( runLength < histogram.length )
        {
            int value = histogram[runLength];

            // The stop needs two low bins in a row, or the last bin, so a single thin gap between
            // modules does not end the run early.
            if ( value <= totalCount / runLength / 25
                 && ( runLength >= histogram.length - 1
                      || histogram[runLength + 1] < totalCount / runLength / 25 ) ) {
                break;
            }

            totalCount += value;
            runLength++;

            if ( guard != 0 ) {
                break;
            }
        }

        // This average covers only the run found above. Bins past the run never affect it.
        int localAverage = totalCount / runLength;

        // When every bin in the run is at or below the cut, this ends at -1 and the method returns
        // 0.
        while ( --runLength >= 0 && histogram[runLength] <= localAverage / threshold )
        {
        }

        return runLength + 1;
    }

    /**
     * Builds the corners from center and the four edge distances, rotated by table index angle.
     * In the rotated frame the corners are (e0, e1), (-e2, e1), (-e2, -e3) and (e0, -e3). Example:
     * index 0, center (100, 100) and edges 10, 20, 30, 40 give (110, 120), (70, 120), (70, 60),
     * (110, 60).
     */
    private RegionChecker projectQuad( Pair center, int angle, int edges[] )
    {
        int xPoints[] = new int[4];
        int yPoints[] = new int[4];
        double cos = cosTable[angle];
        double sin = sinTable[angle];
        // Each offset is rounded away from zero, so every corner moves up to a pixel outward from
        // the center rather than inward.
        double offset = edges[0] * cos - edges[1] * sin;

        if ( offset < 0.0 ) {
            offset = Math.floor( offset );
        }
        else {
            offset = Math.ceil( offset );
        }

        xPoints[0] = center.first + ( int ) offset;
        offset = edges[0] * sin + edges[1] * cos;

        if ( offset < 0.0 ) {
            offset = Math.floor( offset );
        }
        else {
            offset = Math.ceil( offset );
        }

        yPoints[0] = center.second + ( int ) offset;
        offset = -edges[1] * sin - edges[2] * cos;

        if ( offset < 0.0 ) {
            offset = Math.floor( offset );
        }
        else {
            offset = Math.ceil( offset );
        }

        xPoints[1] = center.first + ( int ) offset;
        offset = edges[1] * cos - edges[2] * sin;

        if ( offset < 0.0 ) {
            offset = Math.floor( offset );
        }
        else {
            offset = Math.ceil( offset );
        }

        yPoints[1] = center.second + ( int ) offset;
        offset = -edges[2] * cos + edges[3] * sin;

        if ( offset < 0.0 ) {
            offset = Math.floor( offset );
        }
        else {
            offset = Math.ceil( offset );
        }

        xPoints[2] = center.first + ( int ) offset;
        offset = -edges[2] * sin - edges[3] * cos;

        if ( offset < 0.0 ) {
            offset = Math.floor( offset );
        }
        else {
            offset = Math.ceil( offset );
        }

        yPoints[2] = center.second + ( int ) offset;
        offset = edges[3] * sin + edges[0] * cos;

        if ( offset < 0.0 ) {
            offset = Math.floor( offset );
        }
        else {
            offset = Math.ceil( offset );
        }

        xPoints[3] = center.first + ( int ) offset;
        offset = -edges[3] * cos + edges[0] * sin;

        if ( offset < 0.0 ) {
            offset = Math.floor( offset );
        }
        else {
            offset = Math.ceil( offset );
        }

        yPoints[3] = center.second + ( int ) offset;
        return new RegionChecker( xPoints, yPoints, 4 );
    }

    /**
     * Fills the vote grid once. The first time the histogram has no statistics, those are
     * computed; for a bimodal histogram, the level is snapped to the midpoint. If that changes the
     * level, the grid is cleared and filled again at the new level.
     */
    private int computeVotes( ImageScanner scanner, int baseLevel, int rows, int cols, int grid[][], Histogram histogram )
    {
        int guard = Rect.loopGuard;
        int refinedLevel = accumulateVotes( scanner, baseLevel, rows, cols, grid, histogram );

        // Only the first pass fills the histogram, inside accumulateVotes, so statistics are
        // computed exactly when the histogram is new.
        if ( !histogram.isComputed() )
        {
            histogram.computeStats();

            if ( histogram.isBimodal() )
            {
                int adjusted = histogram.snapToMidpoint( refinedLevel );

                // The grid must be zeroed before refilling, because accumulateVotes adds to each
                // cell rather than assigning it.
                if ( adjusted != refinedLevel )
                {
                    refinedLevel = histogram.snapToMidpoint( refinedLevel );

                    for ( int row = 0; row < rows; row++ )
                    {
                        for ( int col = 0; col < cols; col++ )
                        {
                            grid[row][col] = 0;

                            if ( guard != 0 ) {
                                break;
                            }
                        }

                        if ( guard != 0 ) {
                            break;
                        }
                    }

                    refinedLevel = accumulateVotes( scanner, refinedLevel, rows, cols, grid, histogram );
                }
            }
        }

        return refinedLevel;
    }

    /**
     * For each cell, adds 255 per sampled pixel at or above baseLevel, then divides by the number
     * of samples. The cell ends up in 0..255. Example: 49 samples with 20 light give 20*255/49 =
     * 104.
     */
    private int accumulateVotes( ImageScanner scanner, int baseLevel, int rows, int cols, int grid[][], Histogram histogram )
    {
        int guard = Rect.loopGuard;
        int offsetRow = 0;
        int offsetCol = 0;
        // Read once at the start, so every sample of this pass goes into the histogram or none
        // does.
        boolean histComputed = histogram.isComputed();

        for ( int row = 0; row < rows; row++ )
        {
            for ( int col = 0; col < cols; col++ )
            {
                int sampleCount = 0;
                offsetRow = 0;

                // The sample position restarts at the cell origin on the first step and then
                // advances by sampleStep. Positions at or past the last pixel row or column are
                // skipped, which also trims the partial cells at the image edge.
                for ( int cellY = 0; cellY < cellHeight; cellY += sampleStep )
                {
                    if ( cellY == 0 ) {
                        offsetRow = row * cellHeight;

                        if ( guard != 0 ) {
                            offsetRow += sampleStep;
                        }
                    }
                    else {
                        offsetRow += sampleStep;
                    }

                    if ( offsetRow >= imageHeight - 1 ) {
                        break;
                    }

                    for ( int cellX = 0; cellX < cellWidth; cellX += sampleStep )
                    {
                        if ( cellX == 0 ) {
                            offsetCol = col * cellWidth;

                            if ( guard != 0 ) {
                                offsetCol += sampleStep;
                            }
                        }
                        else {
                            offsetCol += sampleStep;
                        }

                        if ( offsetCol >= imageWidth - 1 ) {
                            break;
                        }

                        sampleCount++;
                        int pixelVal = scanner.pixelAt( offsetCol, offsetRow );

                        if ( !histComputed ) {
                            histogram.histogram[pixelVal]++;
                        }

                        if ( pixelVal >= baseLevel ) {
                            grid[row][col] += 255;
                        }

                        if ( guard != 0 ) {
                            break;
                        }
                    }

                    if ( guard != 0 ) {
                        break;
                    }
                }

                // Each cell gets at least one sample, since a row or column of cells is added only
                // when its leftover strip exceeds one pixel.
                grid[row][col] /= sampleCount;

                if ( guard != 0 ) {
                    break;
                }
            }

            if ( guard != 0 ) {
                break;
            }
        }

        return baseLevel;
    }

    /**
     * Slides a window of windowSize cells over the vote grid and adds a mixedness score to every
     * cell the window covers. A window is rejected when any quadrant averages under 50 or over
     * 205, meaning almost all dark or almost all light.
     */
    private void accumulateWindows( int sourceGrid[][], int windowSize, int resultGrid[][] )
    {
        int guard = Rect.loopGuard;
        int numRows = sourceGrid.length;
        int numCols = sourceGrid[0].length;
        // There are (rows - windowSize + 1) x (cols - windowSize + 1) window positions. detectGrid
        // keeps windowSize no larger than either side.
        int rowSums[][] = new int[numRows - windowSize + 1][];

        for ( int row = 0; row < numRows - windowSize + 1; row++ )
        {
            rowSums[row] = new int[numCols - windowSize + 1];

            if ( guard != 0 ) {
                break;
            }
        }

        int quadrantSums[] = new int[4];
        int quadrantCounts[] = new int[4];
        int windowArea = windowSize * windowSize;
        // half splits the window into quadrants. For windowSize 1, only quadrant 3 gets a cell;
        // for 3, the quadrants are 1x1, 1x2, 2x1 and 2x2.
        int half = windowSize / 2;

        for ( int row = 0; row + windowSize <= numRows; row++ )
        {
            for ( int col = 0; col + windowSize <= numCols; col++ )
            {
                for ( int q = 0; q < 4; q++ )
                {
                    quadrantSums[q] = 0;
                    quadrantCounts[q] = 0;

                    if ( guard != 0 ) {
                        break;
                    }
                }

                for ( int wr = 0; wr < half; wr++ )
                {
                    for ( int wc = 0; wc < half; wc++ )
                    {
                        quadrantSums[0] += sourceGrid[row + wr][col + wc];
                        quadrantCounts[0]++;

                        if ( guard != 0 ) {
                            break;
                        }
                    }

                    for ( int wc = half; wc < windowSize; wc++ )
                    {
                        quadrantSums[1] += sourceGrid[row + wr][col + wc];
                        quadrantCounts[1]++;

                        if ( guard != 0 ) {
                            break;
                        }
                    }

                    if ( guard != 0 ) {
                        break;
                    }
                }

                for ( int wr = half; wr < windowSize; wr++ )
                {
                    for ( int wc = 0; wc < windowSize / 2; wc++ )
                    {
                        quadrantSums[2] += sourceGrid[row + wr][col + wc];
                        quadrantCounts[2]++;

                        if ( guard != 0 ) {
                            break;
                        }
                    }

                    for ( int wc = half; wc < windowSize; wc++ )
                    {
                        quadrantSums[3] += sourceGrid[row + wr][col + wc];
                        quadrantCounts[3]++;

                        if ( guard != 0 ) {
                            break;
                        }
                    }

                    if ( guard != 0 ) {
                        break;
                    }
                }

                boolean skipRegion = false;

                for ( int q = 0; q < 4; q++ )
                {
                    // With windowSize 1, the empty quadrants are skipped to avoid dividing by
                    // zero. For larger windows, every quadrant has at least one cell.
                    if ( windowSize != 1 || quadrantCounts[q] != 0 )
                    {
                        int avg = quadrantSums[q] / quadrantCounts[q];

                        if ( avg < 50 || avg > 255 - 50 ) {
                            skipRegion = true;
                            break;
                        }

                        rowSums[row][col] += quadrantSums[q];
                    }

                    if ( guard != 0 ) {
                        break;
                    }
                }

                if ( skipRegion ) {
                    rowSums[row][col] = 0;
                }
                else {
                    // The window mean is folded so that 0 and 255 both map to 0 and a half-light
                    // window peaks at 127. Example: cells 120, 140, 100 and 160 average 130, which
                    // folds to 125.
                    rowSums[row][col] /= windowArea;

                    if ( rowSums[row][col] > 127 ) {
                        rowSums[row][col] = 255 - rowSums[row][col];
                    }

                    // The folded mean is divided by the area again before it is spread, so large
                    // windows add less to each cell. For the 2x2 example, each cell gets 125/4 =
                    // 31.
                    int share = rowSums[row][col] / windowArea;

                    for ( int wr = 0; wr < windowSize; wr++ )
                    {
                        for ( int wc = 0; wc < windowSize; wc++ )
                        {
                            resultGrid[row + wr][col + wc] += share;

                            if ( guard != 0 ) {
                                break;
                            }
                        }

                        if ( guard != 0 ) {
                            break;
                        }
                    }
                }

                if ( guard != 0 ) {
                    break;
                }
            }

            if ( guard != 0 ) {
                break;
            }
        }
    }

    /**
     * Scans in row order and keeps the first strictly greatest cell. It returns (x, y) as (column,
     * row), and (0,0) when no cell is positive.
     */
    private Pair findMaxPoint( int grid[][] )
    {
        int guard = Rect.loopGuard;
        int maxX = 0;
        int maxY = 0;
        int maxVal = 0;
        int numCols = grid[0].length;
        int numRows = grid.length;

        for ( int row = 0; row < numRows; row++ )
        {
            for ( int col = 0; col < numCols; col++ )
            {
                if ( grid[row][col] > maxVal ) {
                    maxX = col;
                    maxY = row;
                    maxVal = grid[row][col];
                }

                if ( guard != 0 ) {
                    break;
                }
            }

            if ( guard != 0 ) {
                break;
            }
        }

        return new Pair( maxX, maxY );
    }

    /**
     * Grows a rectangle of vote cells from the start cell. On each step, it adds the neighbouring
     * row or column whose folded average is highest, until none reaches 50. The grown block's own
     * folded average then decides whether it is empty, rejected (null) or accepted. An accepted
     * block is padded by one cell on each side that has room.
     */
    private Rect findBlockRegion( int startX, int startY, int grid[][], Histogram histogram )
    {
        int guard = Rect.loopGuard;
        int numRows = grid.length;
        int numCols = grid[0].length;
        int currX = startX;
        int currY = startY;
        int width = 1;
        int height = 1;
        int avg;

        do
        {
            int sum = 0;

            for ( int r = currY; r < currY + height; r++ )
            {
                for ( int c = currX; c < currX + width; c++ )
                {
                    sum += grid[r][c];

                    if ( guard != 0 ) {
                        break;
                    }
                }

                if ( guard != 0 ) {
                    break;
                }
            }

            // The block's average is folded like the window scores, so avg measures how close the
            // block is to half light, from 0 to 127.
            avg = sum / ( height * width );

            if ( avg > 127 ) {
                avg = 255 - avg;
            }

            // Index 0 is the column to the right, 1 the row below, 2 the column to the left and 3
            // the row above. A side at the grid border stays 0 and is never chosen.
            int edgeAvg[] = new int[4];

            for ( int c = currX; c < currX + width; c++ )
            {
                if ( currY > 0 ) {
                    edgeAvg[3] += grid[currY - 1][c];
                }

                if ( currY + height < numRows ) {
                    edgeAvg[1] += grid[currY + height][c];
                }

                if ( guard != 0 ) {
                    break;
                }
            }

            edgeAvg[3] /= width;
            edgeAvg[1] /= width;

            for ( int r = currY; r < currY + height; r++ )
            {
                if ( currX > 0 ) {
                    edgeAvg[2] += grid[r][currX - 1];
                }

                if ( currX + width < numCols ) {
                    edgeAvg[0] += grid[r][currX + width];
                }

                if ( guard != 0 ) {
                    break;
                }
            }

            edgeAvg[2] /= height;
            edgeAvg[0] /= height;

            for ( int i = 0; i < 4; i++ )
            {
                if ( edgeAvg[i] > 127 ) {
                    edgeAvg[i] = 255 - edgeAvg[i];
                }

                if ( guard != 0 ) {
                    break;
                }
            }

            // Ties go to the lowest index, so growth to the right is preferred, then down, left
            // and up.
            int bestEdge = -1;
            int bestScore = 0;

            for ( int i = 0; i < 4; i++ )
            {
                if ( edgeAvg[i] > bestScore ) {
                    bestEdge = i;
                    bestScore = edgeAvg[i];
                }

                if ( guard != 0 ) {
                    break;
                }
            }

            // Stop growing once no neighbouring edge is busy enough
            if ( bestEdge == -1 || edgeAvg[bestEdge] < 50 ) {
                break;
            }

            // continue goes to the loop condition, which repeats the growth while Rect.loopGuard
            // is zero.
            switch ( bestEdge )
            {
            case 1:
                height++;

                if ( guard != 0 ) {
                    break;
                }

                continue;

            case 2:
                currX--;
                width++;

                if ( guard != 0 ) {
                    break;
                }

                continue;

            case 3:
                currY--;
                height++;

                if ( guard != 0 ) {
                    break;
                }

                continue;

            case 0:
                width++;

                if ( guard != 0 ) {
                    break;
                }

                continue;

            default:

                if ( guard != 0 ) {
                    break;
                }
            }
        }
        while ( guard == 0 );

        // A block this uniform ends the whole search in detectGrid through the empty rectangle,
        // not just this block.
        if ( avg < 64 ) {
            return new Rect( 0, 0, 0, 0 );
        }

        // Bigger blocks must be more mixed. Up to 5 cells on a side needs 80. Up to 10 needs 85.
        // Larger ones need 90, or 100 when the histogram is bimodal.
        if ( width > 5 && height > 5 ) {
            if ( width > 10 && height > 10 ) {
                if ( histogram.isBimodal() ) {
                    if ( avg < 100 ) {
                        return null;
                    }
                }
                else if ( avg < 90 ) {
                    return null;
                }
            }
            else if ( avg < 85 ) {
                return null;
            }
        }
        else if ( avg < 80 ) {
            return null;
        }

        // The one-cell pad leaves room for edges that cut through border cells whose votes were
        // diluted by background.
        if ( currX > 0 ) {
            currX--;
            width++;
        }

        if ( currY > 0 ) {
            currY--;
            height++;
        }

        if ( currX + width < numCols ) {
            width++;
        }

        if ( currY + height < numRows ) {
            height++;
        }

        return new Rect( currX, currY, width, height );
    }

    /**
     * Moves each corner of an already large quad onto the nearest dark edges near that corner. It
     * builds two thin strips along the corner's two sides, measures how far in the first dark
     * transition sits in each strip, and adds the two offsets to a base point.
     */
    private PointSet fitGridRescale( ImageScanner scanner, int level, PointSet quad, int size )
    {
        int guard = Rect.loopGuard;
        int newXs[] = new int[4];
        int newYs[] = new int[4];

        for ( int corner = 0; corner < 4; corner++ )
        {
            int numSteps;

            // Example: a longest side of 450 gives numSteps 4, so each strip reaches a quarter of
            // the way toward the neighbouring corners. Under 300, a third is used.
            if ( size < 300 ) {
                numSteps = 3;
            }
            else {
                numSteps = size / 100;
            }

            int edge1X[] = new int[4];
            int edge1Y[] = new int[4];
            int edge2X[] = new int[4];
            int edge2Y[] = new int[4];
            int edge3X[] = new int[4];
            int edge3Y[] = new int[4];
            // next, mid and far are the other three corners in cyclic order, so this is the same
            // for every corner without special cases.
            int next = corner + 1;

            if ( next == 4 ) {
                next = 0;
            }

            int mid = next + 1;

            if ( mid == 4 ) {
                mid = 0;
            }

            int far = mid + 1;

            if ( far == 4 ) {
                far = 0;
            }

            // The small quad has its own corner, plus points 1/numSteps of the way toward the
            // next, opposite and previous corners.
            edge1X[0] = quad.xs[corner];
            edge1X[1] = quad.xs[corner] + ( quad.xs[next] - quad.xs[corner] ) / numSteps;
            edge1X[2] = quad.xs[corner] + ( quad.xs[mid] - quad.xs[corner] ) / numSteps;
            edge1X[3] = quad.xs[corner] + ( quad.xs[far] - quad.xs[corner] ) / numSteps;
            edge1Y[0] = quad.ys[corner];
            edge1Y[1] = quad.ys[corner] + ( quad.ys[next] - quad.ys[corner] ) / numSteps;
            edge1Y[2] = quad.ys[corner] + ( quad.ys[mid] - quad.ys[corner] ) / numSteps;
            edge1Y[3] = quad.ys[corner] + ( quad.ys[far] - quad.ys[corner] ) / numSteps;
            // The whole small quad is shifted back by a tenth of the corner-to-opposite vector, so
            // it starts just outside the original corner and the true edge can be found inward.
            int scaleX = ( edge1X[2] - edge1X[0] ) / 10;
            int scaleY = ( edge1Y[2] - edge1Y[0] ) / 10;

            for ( int i = 0; i < 4; i++ )
            {
                edge1X[i] -= scaleX;
                edge1Y[i] -= scaleY;

                if ( guard != 0 ) {
                    break;
                }
            }

            // edge2 is the half of the small quad along the side toward the previous corner; edge3
            // is the half along the side toward the next corner.
            edge2X[0] = edge1X[0];
            edge2X[3] = ( edge1X[0] + edge1X[1] ) / 2;
            edge2X[2] = ( edge1X[3] + edge1X[2] ) / 2;
            edge2X[1] = edge1X[3];
            edge2Y[0] = edge1Y[0];
            edge2Y[3] = ( edge1Y[0] + edge1Y[1] ) / 2;
            edge2Y[2] = ( edge1Y[3] + edge1Y[2] ) / 2;
            edge2Y[1] = edge1Y[3];
            edge3X[0] = edge1X[0];
            edge3X[1] = edge1X[1];
            edge3X[2] = ( edge1X[1] + edge1X[2] ) / 2;
            edge3X[3] = ( edge1X[0] + edge1X[3] ) / 2;
            edge3Y[0] = edge1Y[0];
            edge3Y[1] = edge1Y[1];
            edge3Y[2] = ( edge1Y[1] + edge1Y[2] ) / 2;
            edge3Y[3] = ( edge1Y[0] + edge1Y[3] ) / 2;
            // The base point is the middle of edge2's inner half. Both offsets are measured from
            // here, so their sum lands the corner where the two edges meet.
            int bx = ( edge2X[2] + edge2X[3] ) / 2;
            int by = ( edge2Y[2] + edge2Y[3] ) / 2;
            RegionChecker edges2 = new RegionChecker( edge2X, edge2Y, 4 );
            RegionChecker edges3 = new RegionChecker( edge3X, edge3Y, 4 );
            Point pt2 = estimateEdgeOffset( scanner, level, edges2, bx, by );
            Point pt3 = estimateEdgeOffset( scanner, level, edges3, bx, by );
            newXs[corner] = bx + ( int ) ( pt2.x + pt3.x );
            newYs[corner] = by + ( int ) ( pt2.y + pt3.y );

            if ( guard != 0 ) {
                break;
            }
        }

        return new PointSet( newXs, newYs, 4 );
    }

    /**
     * Builds a binary image of the quad's bounding box for AztecCodeReader. Pixels that are dark
     * and inside the quad become 0, and all others, including everything outside the quad, become
     * 1. Returns null when side lengths from corners 0-1 and 1-2 fail the aspect test.
     */
    private AztecCodeReader fitGrid( ImageScanner scanner, int level, PointSet quad )
    {
        int guard = Rect.loopGuard;
        Point topLeft = new Point( quad.xs[0], quad.ys[0] );
        Point topRight = new Point( quad.xs[1], quad.ys[1] );
        Point bottomRight = new Point( quad.xs[2], quad.ys[2] );
        // These are the two side lengths meeting at corner 1, not ratios, despite the names.
        double aspect1 = topLeft.distanceTo( topRight );
        double aspect2 = topRight.distanceTo( bottomRight );
        double aspect = Math.max( aspect1, aspect2 ) / Math.min( aspect1, aspect2 );

        // The same bands as in detectGrid, except that exactly 1.3 fails here; square is true only
        // below 1.3.
        if ( aspect < 1.3 || aspect >= 1.7 && aspect <= 4.8 ) {
            boolean square = true;

            if ( aspect > 1.3 ) {
                square = false;
            }

            int avgAspect = Math.max( ( int ) aspect1, ( int ) aspect2 );

            // Corner refinement runs only when the longer side exceeds 100 pixels; smaller quads
            // are used as they are.
            if ( avgAspect > 100 ) {
                quad = fitGridRescale( scanner, level, quad, avgAspect );
            }

            Rect bounds = quad.bounds();
            // The array is indexed [column][row], with width arrays each of height entries.
            byte data[][] = new byte[bounds.width][];

            for ( int col = 0; col < data.length; col++ )
            {
                data[col] = new byte[bounds.height];

                if ( guard != 0 ) {
                    break;
                }
            }

            for ( int row = 0; row < bounds.height; row++ )
            {
                for ( int col = 0; col < bounds.width; col++ )
                {
                    if ( scanner.pixelAt( bounds.left + col, bounds.top + row ) < level
                         && quad.accepts( bounds.left + col, bounds.top + row ) ) {
                        data[col][row] = 0;
                    }
                    else {
                        data[col][row] = 1;
                    }

                    if ( guard != 0 ) {
                        break;
                    }
                }

                if ( guard != 0 ) {
                    break;
                }
            }

            return new AztecCodeReader( quad, data, square );
        }
        else {
            return null;
        }
    }

    /**
     * Collects a Hough-like vote table for each side: data[side][angle index][distance]. A dark
     * pixel votes when its neighbour on the side away from the center is light. Every angle index
     * from 0 to 99 is tried, and a negative distance is stored under index + 100 with its absolute
     * value.
     */
    private int[][][] collectLineHistogram( ImageScanner scanner, int level, Rect rect, Pair center )
    {
        int guard = Rect.loopGuard;
        int left = rect.left;
        int top = rect.top;
        int width = rect.width;
        int height = rect.height;
        int right = rect.left + rect.width;
        int bottom = rect.top + rect.height;
        int centerX = center.first;
        int centerY = center.second;
        // Half the diagonal plus one, enough for any pixel's distance from the center. Example:
        // 60x80 gives sqrt(10000) = 100, so (101)/2 + 1 = 51 bins.
        int size = ( ( int ) Math.sqrt( width * width + height * height ) + 1 ) / 2 + 1;
        int offset = -1;
        // Above the center row, the pixel above is checked and votes go to side 3. From the center
        // row down, offset becomes +1 and side 1 is used. The switch is never undone, since rows
        // only increase.
        int currState = 3;
        int histograms[][][] = new int[4][][];

        for ( int side = 0; side < 4; side++ )
        {
            histograms[side] = new int[angleSteps * 2][];

            for ( int angle = 0; angle < angleSteps * 2; angle++ )
            {
                histograms[side][angle] = new int[size];

                if ( guard != 0 ) {
                    break;
                }
            }

            if ( guard != 0 ) {
                break;
            }
        }

        // For large blocks, rows more than yStart from the center are scanned only within xStart
        // of the center. This keeps a cross-shaped band through the middle. Example: height 400
        // gives yStart 50 + 150/12 = 62.
        int yStart = quarterOffset + ( height / 2 - quarterOffset ) / 12;
        int xStart = quarterOffset + ( width / 2 - quarterOffset ) / 12;
        boolean useSubrange = height > 100 && width > 100 ? true : false;

        for ( int y = top; y < bottom; y++ )
        {
            int yOffset = y - centerY;

            if ( yOffset == 0 ) {
                offset = 1;
                currState = 1;
            }

            int newColor = y + offset;
            int startX = -1;
            int endX = 2;
            int xMin = left;
            int xMax = right;

            // useSubrange is true only when both sides exceed 100 pixels, so smaller blocks are
            // always scanned edge to edge.
            if ( useSubrange && ( y < centerY - yStart || y > centerY + yStart ) ) {
                xMin = centerX - xStart;
                xMax = centerX + xStart;

                if ( guard != 0 ) {
                    xMin = left;
                    xMax = right;
                }
            }

            for ( int x = xMin; x < xMax; x++ )
            {
                int xOffset = x - centerX;

                // Left of the center column, the left neighbour is checked and votes go to side 2;
                // from the center column on, the right neighbour and side 0 are used. These reset
                // at the start of every row.
                if ( xOffset == 0 ) {
                    startX = 1;
                    endX = 0;
                }

                int currColor = scanner.pixelAt( x, y );

                if ( currColor < level
                     && ( scanner.pixelAt( x + startX, y ) >= level
                          || scanner.pixelAt( x, newColor ) >= level ) ) {
                    for ( int angle = 0; angle < angleSteps; angle++ )
                    {
                        // Signed distance of the pixel from the center, projected on the direction
                        // at this angle. Pixels on one straight edge share a distance and pile up
                        // in a single bin.
                        double line = xOffset * cosTable[angle] + yOffset * sinTable[angle];
                        int angleIdx = angle;

                        if ( line < 0.0 ) {
                            line = -line;
                            angleIdx += angleSteps;
                        }

                        if ( ( int ) line < size ) {
                            if ( scanner.pixelAt( x + startX, y ) >= level ) {
                                histograms[endX][angleIdx / binScale][( int ) line]++;
                            }

                            if ( scanner.pixelAt( x, newColor ) >= level ) {
                                histograms[currState][angleIdx / binScale][( int ) line]++;
                            }
                        }

                        if ( guard != 0 ) {
                            break;
                        }
                    }
                }

                if ( guard != 0 ) {
                    break;
                }
            }

            if ( guard != 0 ) {
                // Leaves the row loop early when Rect.loopGuard is nonzero.
                break;
            }
        }

        return histograms;
    }

    /**
     * Measures how far in from one side of a strip quad the dark edge lies. On each scan line
     * inside the quad, only the first light-to-dark transition is kept; its distance from (cx, cy)
     * goes into a histogram. The chosen bin is turned into a vector toward that side.
     */
    private Point estimateEdgeOffset( ImageScanner scanner, int level, RegionChecker quad, int cx, int cy )
    {
        int guard = Rect.loopGuard;
        int dxOrig = quad.xs[0] - quad.xs[1];
        int dyOrig = quad.ys[0] - quad.ys[1];

        int edge = 0;

        // If side 0-1 runs mostly horizontally, the quad is scanned vertically: from the top when
        // corner 3 is below corner 0 (edge 3), otherwise from the bottom (edge 1). Otherwise it is
        // scanned horizontally: from the left when corner 3 is right of corner 0 (edge 2),
        // otherwise from the right (edge 0).
        if ( Math.abs( dyOrig ) < Math.abs( dxOrig ) ) {
            if ( quad.ys[3] > quad.ys[0] ) {
                edge = 3;
            }
            else {
                edge = 1;
            }
        }
        else if ( quad.xs[3] > quad.xs[0] ) {
            edge = 2;
        }
        else {
            edge = 0;
        }

        int maxProject = 0;
        Rect bounds = quad.bounds();
        maxProject = Math.max( bounds.width, bounds.height );
        // The histogram is as long as the longer bound side; transitions projecting beyond that
        // end their line without a vote.
        int histogram[] = new int[maxProject];
        double cosA;
        double sinA;

        // Each scan line contributes only its first light-to-dark transition
        if ( edge == 2 || edge == 0 ) {
            int startX = bounds.left;

            if ( edge == 0 ) {
                startX = bounds.left + bounds.width - 1;
            }

            int endX = bounds.left;

            if ( edge == 2 ) {
                endX = bounds.left + bounds.width - 1;
            }

            int stepX = 1;

            if ( edge == 0 ) {
                stepX = -1;
            }

            // The tilt of side 0-1 from vertical, used to project each transition onto the
            // direction across that side.
            double angle = Math.atan( ( double ) dxOrig / dyOrig );
            cosA = Math.cos( angle );
            sinA = Math.sin( angle );

            for ( int y = bounds.top; y < bounds.top + bounds.height; y++ )
            {
                // Starting at 255 means a dark first pixel inside the quad counts as a transition,
                // provided level does not exceed 255.
                int lastState = 255;

                for ( int x = startX; x != endX; x += stepX )
                {
                    if ( quad.accepts( x, y ) ) {
                        int currState = scanner.pixelAt( x, y );

                        if ( currState < level && lastState >= level ) {
                            double proj = ( x - cx ) * cosA - ( y - cy ) * sinA;

                            if ( proj < 0.0 ) {
                                proj = -proj;
                            }

                            if ( ( int ) proj >= histogram.length ) {
                                break;
                            }

                            histogram[( int ) proj]++;
                            break;
                        }

                        lastState = currState;
                    }

                    if ( guard != 0 ) {
                        break;
                    }
                }
            }
        }
        else {
            int startY = bounds.top;

            if ( edge == 1 ) {
                startY = bounds.top + bounds.height - 1;
            }

            int endY = bounds.top;

            if ( edge == 3 ) {
                endY = bounds.top + bounds.height - 1;
            }

            int stepY = 1;

            if ( edge == 1 ) {
                stepY = -1;
            }

            double angle = Math.atan( ( double ) dyOrig / dxOrig );
            cosA = Math.cos( angle );
            sinA = Math.sin( angle );

            for ( int x = bounds.left; x < bounds.left + bounds.width; x++ )
            {
                int lastState = 255;

                for ( int y = startY; y != endY; y += stepY )
                {
                    if ( quad.accepts( x, y ) ) {
                        int currState = scanner.pixelAt( x, y );

                        if ( currState < level && lastState >= level ) {
                            double proj = -( x - cx ) * sinA + ( y - cy ) * cosA;

                            if ( proj < 0.0 ) {
                                proj = -proj;
                            }

                            if ( ( int ) proj >= histogram.length ) {
                                break;
                            }

                            histogram[( int ) proj]++;
                            break;
                        }

                        lastState = currState;
                    }

                    if ( guard != 0 ) {
                        break;
                    }
                }

                if ( guard != 0 ) {
                    break;
                }
            }
        }

        // Finds the tallest bin. Then it moves on to the furthest later bin still above 35% of it.
        // Example: 0, 5, 20, 8, 6, 1 peaks at index 2, gives a cut of 7, and ends at index 3.
        int maxHist = -1;
        int startIdx = -1;

        for ( int i = 0; i < histogram.length; i++ )
        {
            if ( histogram[i] > maxHist ) {
                maxHist = histogram[i];
                startIdx = i;
            }

            if ( guard != 0 ) {
                break;
            }
        }

        maxHist = histogram[startIdx] * 35 / 100;

        for ( int i = startIdx + 1; i < histogram.length; i++ )
        {
            if ( histogram[i] > maxHist ) {
                startIdx = i;
            }

            if ( guard != 0 ) {
                break;
            }
        }

        // The vector has length startIdx and is rotated by the measured tilt. Its direction
        // depends on which side was scanned.
        Point offset = null;
        if ( edge == 2 ) {
            offset = new Point( -startIdx * cosA, startIdx * sinA );
        }
        else if ( edge == 0 ) {
            offset = new Point( startIdx * cosA, -startIdx * sinA );
        }
        else if ( edge == 3 ) {
            offset = new Point( startIdx * sinA, -startIdx * cosA );
        }
        else if ( edge == 1 ) {
            offset = new Point( -startIdx * sinA, startIdx * cosA );
        }

        return offset;
    }

    /**
     * Histograms of dark pixels by their distance from center along theta (sides 0 and 2, for
     * positive and negative) and along theta plus a quarter turn (sides 1 and 3). With a PointSet,
     * only pixels inside it count, and its bounding box sets the scan area; a Rect is scanned in
     * full.
     */
    private int[][] buildProjection( ImageScanner scanner, int level, int theta, BarcodeMarker quad, Pair center )
    {
        int guard = Rect.loopGuard;
        Rect bounds;
        boolean useRect;

        if ( quad instanceof PointSet ) {
            bounds = ( ( PointSet ) quad ).bounds();
            useRect = true;

            if ( guard != 0 ) {
                bounds = ( Rect ) quad;
                useRect = false;
            }
        }
        else {
            bounds = ( Rect ) quad;
            useRect = false;
        }

        int left = bounds.left;
        int top = bounds.top;
        int width = bounds.width;
        int height = bounds.height;
        int centerX = center.first;
        int centerY = center.second;
        // Half the diagonal plus one, as in collectLineHistogram, so no pixel in the bounds can
        // fall outside the bins.
        int maxRadius = ( ( int ) Math.sqrt( width * width + height * height ) + 1 ) / 2 + 1;
        int histograms[][] = new int[4][];

        for ( int side = 0; side < 4; side++ )
        {
            histograms[side] = new int[maxRadius];

            if ( guard != 0 ) {
                break;
            }
        }

        int startX = left;
        int endX = left + width;
        int startY = top;
        int endY = top + height;
        int theta1 = theta;
        double cos1 = cosTable[theta1];
        double sin1 = sinTable[theta1];
        // theta is at most 49 from estimateAngle, so theta + 50 stays inside the 200-entry tables.
        theta1 = theta + quarterOffset;
        double cos2 = cosTable[theta1];
        double sin2 = sinTable[theta1];

        for ( int y = startY; y < endY; y++ )
        {
            int dY = y - centerY;
            double yDot1 = dY * sin1;
            double yDot2 = dY * sin2;

            for ( int x = startX; x < endX; x++ )
            {
                if ( scanner.pixelAt( x, y ) < level && ( !useRect || ( ( PointSet ) quad ).accepts( x, y ) ) )
                {
                    int histState = 0;
                    // The y part of each projection is computed once per row, and only the x part
                    // changes along the row.
                    double dot1 = ( x - centerX ) * cos1 + yDot1;

                    if ( dot1 < 0.0 ) {
                        dot1 = -dot1;
                        theta1 += quarterOffset * 2;
                        histState = 2;
                    }

                    int pos = ( int ) dot1;

                    if ( Math.abs( pos ) < maxRadius ) {
                        histograms[histState][pos]++;
                    }

                    histState = 1;
                    double dot2 = ( x - centerX ) * cos2 + yDot2;

                    if ( dot2 < 0.0 ) {
                        dot2 = -dot2;
                        theta1 += angleSteps;
                        histState = 3;
                    }

                    pos = ( int ) dot2;

                    if ( Math.abs( pos ) < maxRadius ) {
                        histograms[histState][pos]++;
                    }
                }

                if ( guard != 0 ) {
                    break;
                }
            }

            if ( guard != 0 ) {
                break;
            }
        }

        return histograms;
    }
}
