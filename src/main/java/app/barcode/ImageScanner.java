package app.barcode;

import barcode.engine.core.Detection;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;

/**
 * Scans a gray image for bar code candidates. statistics is one histogram shared by every pass of
 * a detect call. found holds earlier results, which later passes blank and skip.
 */
public class ImageScanner {
    private GrayImage pixels;
    private int width;
    private int height;
    private Histogram statistics;
    private ArrayList found;

    /** Creates a scanner for the given BufferedImage.
     * The other inputs are passed on to the gray image.
     * @param image - the image to scan
     */

     public ImageScanner(BufferedImage image, int minX, int maxX, int minY, int maxY) {
        // width and height come from the whole image, not from the window, and every bounds check
        // here uses them.
        pixels = new GrayImage(image, minX, maxX, minY, maxY);
        width = image.getWidth();
        height = image.getHeight();
        statistics = new Histogram();

     }

    /** Creates a scanner for the given RenderedImage.
     * The other inputs are passed on to the gray image.
     * @param image - the image to scan
     */
    public ImageScanner(RenderedImage image, int minX, int maxX, int minY, int maxY) {
        pixels = new GrayImage(image, minX, maxX, minY, maxY);
        width = image.getWidth();
        height = image.getHeight();
        statistics = new Histogram();
    }

    /**This is the main scanning method.
     * @param config - selects the scanner steps and scan limits
     * @return All detected bar code candidates, or null if no step is enabled
     */
    public Detection[] detect(ScanConfig config) {
        //Setup
        int index;
        //Arraylist of scanner objects
        ArrayList steps = new ArrayList();
        //Arraylist of candidate objects
        ArrayList output;

        // Steps are measured on each line and collected in this order, so earlier steps fill
        // targetCount first.
        if (config.useThreshold)
            steps.add(new ThresholdStep());
        if (config.useCode39) {
            if (config.dualEncoding)
                steps.add(new Code39(config.mode, false));
            else
                steps.add(new PatternEncoder(config.mode, false));
        }
        if (config.useCode39Inverted) {
            if (config.dualEncoding)
                steps.add(new Code39(config.mode, true));
            else
                steps.add(new PatternEncoder(config.mode, true));
        }
        if (config.usePatternB)
            steps.add(new PatternReaderB());
        if (config.useFinderStep)
            steps.add(new FinderStep());
        if (config.useLineStep)
            steps.add(new LineStep());
        if (config.usePatternA)
            steps.add(new PatternReaderA());
        if (config.useRingStep)
            steps.add(new RingStep(config.mode));
        if (config.useDotStep)
            steps.add(new DotStep());
        if (config.usePdf417Decoder)
            steps.add(new Pdf417Decoder());
        if (config.useInterleaved)
            steps.add(new InterleavedRowDecoder(config.mode));
        if (config.useSevenBar)
            steps.add(new SevenBarRowDecoder());
        if (config.usePattern13)
            steps.add(new Pattern13Reader(this));
        if (config.usePattern14)
            steps.add(new Pattern14Reader(this));
        if (config.useBarcodeReader)
            steps.add(new BarcodeReader(this));
        if (config.usePostal)
            steps.add(new PostalCodeReader(this, 'N'));
        if (config.usePdf417Detector)
            steps.add(new Pdf417Detector(this));
        // Detectors that work on the whole image
        ArrayList lineSteps = new ArrayList();
        if (config.useRotatedGrid)
            lineSteps.add(new RotatedGridDetector(width, height, config.minStep));

        if (config.useFinderPattern)
            lineSteps.add(new FinderPatternDetector(width, height));
        // Returns null, not an empty array, when nothing is enabled.
        if (steps.size() == 0 && lineSteps.size() == 0)
            return null;
        //List of candidates found
        found = null;
        //Creation of new ArrayList for Candidates found
        output = new ArrayList();
        //If scanner steps present
        if (steps.size() != 0) {
            //First pass
            output.addAll(scanPass(steps, config, 0));
            //If second/third pass required
            if (!statistics.isBimodal() && output.size() < config.maxResults && output.size() < config.targetCount) {
                // found aliases output, so second-pass results are also blanked before the third
                // pass. The first pass runs with found null and masks nothing. Extra passes run
                // only when the histogram is not bimodal and results are below both maxResults and
                // targetCount.
                found = output;
                //Scan second pass
                output.addAll(scanPass(steps, config, 1));
                if (output.size() < config.maxResults && output.size() < config.targetCount)
                    // Scan third pass
                    output.addAll(scanPass(steps, config, 2));
            }
            //For each scanner step
            for (index = 0; index < steps.size(); index++) {
                // Blocks persist across all passes of one call and are cleared only here.
                ScanBase base = (ScanBase) steps.get(index);
                base.clearPairs();
                // Reset scanner step
                base.resetBlocks();
            }
        }
        // If line scanners are present
        if (lineSteps.size() != 0) {
            // Whole-image detectors run after the block steps. Their threshold is snapped only if
            // a pass computed the histogram statistics.
            ArrayList out = new ArrayList();
            //Apply line scanners
            applyLineScanners(lineSteps, 128, out);
            //Compute histogram statistics
            statistics.computeStats();
            output.addAll(out);
        }
        //Creating an array of candidates
        Detection[] candidates = new Detection[output.size()];
        // Reads arrayList for each item
        for (index = 0; index < output.size(); index++)
            // Adding candidate to array
            candidates[index] = (Detection) output.get(index);
        return candidates;
    }
    /* ScanPass runs one detection pass:
     *  - Scan the image grid with one or more thresholds
     *  - Link matching line segments of each scanner step
     *  - Trace the edges of each candidate pair and collect the candidates
     */
    private ArrayList<Detection> scanPass(ArrayList steps, ScanConfig config, int pass) {
        // Blocks from scanGrid accumulate in each step across passes. Pass 0 scans at the
        // configured threshold and rescans at the midpoint if the image proves bimodal. Pass 1
        // rescans at each histogram candidate except 128. Pass 2 scans nothing and keeps only
        // blocks outside earlier results.
        int i;
        // A row or column of n pixels yields up to n+2 entries, counting the trailing 0, and a
        // checked trace visits dx+dy+1 pixels. The buffer is sized width+height with a floor of
        // 100; for example, 640x480 gives 1120 entries.
        int[] pixBuf = new int[(width + height > 100) ? width + height : 100]; // pixel buffer for line data
        int pivot = config.threshold;

        // If the histogram is computed and bimodal -> use midpoint threshold
        if (statistics.isComputed() && statistics.isBimodal())
            pivot = statistics.snapToMidpoint(pivot);

        // If first pass
        if (pass == 0) {
            // Scan grid using current threshold
            pivot = scanGrid(steps, pixBuf, pivot, config.rotation, config.minStep);
            // If statistics were not computed
            if (!statistics.isComputed()) {
                // The histogram is filled by the scan just above, so stats can only be computed
                // after it. The rescan adds blocks on top of those from the first threshold.
                statistics.computeStats();
                // If image is bimodal
                if (statistics.isBimodal() && pivot != statistics.snapToMidpoint(pivot)) {
                    // Replace initial threshold with midpoint && rescan
                    scanGrid(steps, pixBuf, statistics.snapToMidpoint(pivot), config.rotation, config.minStep);
                }
            }
        }
        // If second pass
        if (pass == 1) {
            //histogram peaks
            int[] peaks = statistics.getCandidates();
            // For each peak
            for (i = 0; i < peaks.length; i++) {
                // Scan grid using peak as threshold
                if (peaks[i] != 128)
                    scanGrid(steps, pixBuf, peaks[i], config.rotation, config.minStep);
            }
        }
        ArrayList<Detection> out = new ArrayList<Detection>();
        // For every scanner step in ArrayList steps
        for (i = 0; i < steps.size(); i++) {
            // Reset previously detected pairs
            ((ScanBase) steps.get(i)).clearPairs();
            // If third pass
            if (pass == 2) {
                // Pass 2 runs only after detect has set found, which overlapsResult needs to be
                // non-null.
                ArrayList locResult = new ArrayList();
                // In every primary line TextBlock segment
                for (int j = 0; j < ((ScanBase) steps.get(i)).getPrimaryBlocks().size(); j++) {
                    TextLine line = (TextLine) ((ScanBase) steps.get(i)).getPrimaryBlocks().get(j);
                    // Keep only lines outside of previously found results
                    if (!overlapsResult(line)){
                        locResult.add(line);
                    }
                }
                ((ScanBase) steps.get(i)).primaryBlocks = locResult;
                locResult = new ArrayList();
                // In every secondary line TextBlock segment
                for (int j = 0; j < ((ScanBase) steps.get(i)).getSecondaryBlocks().size(); j++) {
                    TextLine line = (TextLine) ((ScanBase) steps.get(i)).getSecondaryBlocks().get(j);
                    // Keep only lines outside of previously found results
                    if (!overlapsResult(line))
                        locResult.add(line);
                }
                ((ScanBase) steps.get(i)).secondaryBlocks = locResult;
            }
            ((ScanBase) steps.get(i)).pruneInvalid();
            // Pdf417Decoder gets whole-image detection before blocks are connected, and it later
            // links sub-lines itself instead of going through scanSegment.
            if (steps.get(i) instanceof Pdf417Decoder)
                ((Pdf417Decoder) steps.get(i)).detectBarcodes(this, pixBuf);
            // For every ith step Connect neighboring TextBlock segments
            ((ScanBase) steps.get(i)).connectBlocks(pass);
            // For every primary block associated with ScanBase object
            for (int j = 0; j < ((ScanBase) steps.get(i)).getPrimaryBlocks().size(); j++) {
                TextLine line = (TextLine) ((ScanBase) steps.get(i)).getPrimaryBlocks().get(j);
                if (line.complete)
                    continue; // skip completed lines
                ArrayList subs = line.getSubLines();
                if (subs == null)
                    continue; // no sub-lines
                // Iterate through each sublines in line
                for (int k = 0; k < subs.size(); k++) {
                    TextLine sub = (TextLine) subs.get(k);
                    if (sub.complete)
                        continue; // skip completed sub-lines
                    // If ith step is Pdf417Decoder
                    if (steps.get(i) instanceof Pdf417Decoder) {
                        // Check and process decodable line segments
                        ((Pdf417Decoder) steps.get(i)).link(0, pixBuf, line, sub);
                    } else {
                        // Overlap mode 0 runs first, then mode 1.
                        scanSegment((ScanBase) steps.get(i), line, sub, pixBuf, 0); //Scan overlap of sublines
                        scanSegment((ScanBase) steps.get(i), line, sub, pixBuf, 1); // Scan from the starts of sublines
                    }
                }
            }
            ((ScanBase) steps.get(i)).finishBlocks();
            ((ScanBase) steps.get(i)).resolvePairs();
            // For each candidate pair in ScanBase
            for (Object pair : ((ScanBase) steps.get(i)).getPairs()){
                Detection candidate = (Detection) pair;
                // Both edges must be traced before computeCorners. removeDuplicates runs only
                // after all corners are set.
                candidate.getStartEdge().trace(this, pixBuf);
                candidate.getEndEdge().trace(this, pixBuf);
                candidate.computeCorners();
            }
            ((ScanBase) steps.get(i)).removeDuplicates();
            // For each candidate pair in ScanBase
            for (int j = 0; j < ((ScanBase) steps.get(i)).getPairs().size(); j++) {
                // Newest candidate
                Detection s = (Detection) ((ScanBase) steps.get(i)).getPairs().get(j);
                if (s != null) {
                    try {
                        out.add(s);
                        // targetCount counts this pass only. Once it is reached, the remaining
                        // pairs and later steps are skipped for this pass.
                        if (config.targetCount <= out.size())
                            break;
                    } catch (Exception exception) {}
                }
            }
            if (config.targetCount <= out.size())
                break;
        }
        // For each candidate in out
        if (config.useWidthTwo || config.useWidthFive)
            for (Detection candidate: out) {
                // When both width steps are enabled, both run on the candidate, 2 first.
                if (candidate.isSupportedSymbology()){
                    if (config.useWidthTwo)
                        new WidthStep(2).apply(candidate, this, pixBuf);
                    if(config.useWidthFive)
                        new WidthStep(5).apply(candidate, this, pixBuf);
                }
            }
        return out;
    }

    // Runs the whole-image detectors
    private void applyLineScanners(ArrayList steps, int binarizeTo, ArrayList<Detection> out) {
        // binarizeTo arrives as 128 and is snapped to the midpoint only when stats were computed
        // and are bimodal.
        int i;
        // If histogram statistics were computed and the threshold should be
        if (statistics.isComputed() && statistics.isBimodal())
            // set to the midpoint between foreground and background peak
            binarizeTo = statistics.snapToMidpoint(binarizeTo);
        // For pre-defined size of steps
        for (i = 0; i < steps.size(); i++) {
            // If ith step is RotatedGridDetector we scan the image using threshold
            if (steps.get(i) instanceof RotatedGridDetector)
                ((RotatedGridDetector) steps.get(i)).detectGrid(this, binarizeTo, out, statistics);
            // If ith step is FinderPatternDetector we scan the image using threshold
            if (steps.get(i) instanceof FinderPatternDetector)
                ((FinderPatternDetector) steps.get(i)).detect(this, binarizeTo, out, statistics);
        }

    }

    private int scanGrid(ArrayList steps, int[] pixBuf, int pivot, int rotation, int minStep) {
        // Rotations 90 and 270 scan rows and step down the image; other rotations scan columns and
        // step across. base is the fixed coordinate passed to measure: 0 for 90 and 180, length-1
        // otherwise. This matches the end collectRuns starts reading from.
        boolean ordered = (rotation == 90 || rotation == 270); // true when scanning rows
        int length = ordered ? width : height; // length-> type depends on orientation
        int extent = ordered ? height : width; // extent-> type depends on orientation
        int base = (rotation == 90 || rotation == 180) ? 0 : length - 1; // base-> starting point for scan line
        int[] runBuf = new int[pixBuf.length]; //run length buffer holding run length codes
        int[] lineBuf = new int[length]; //line buffer for scan line pixel information
        int relaxStep = 0; //counter for scan step recalculation
        int slate;
        // scan lines run across the image, starting with step size=minStep
        int scanStep = minStep;
        // minStep must be positive. With 0, scanStep starts at 0, and a slate of at least 1 is
        // never below it, so pos never advances.
        int pos = 0;
        // scan loop spanning the v(h) length of scan line
        while (pos < extent) {
            // for each step apply scan to current line
            int x = ordered ? base : pos;
            int y = ordered ? pos : base;
            int runLen = collectRuns(x, y, pixBuf, pivot, rotation, lineBuf);
            int altLen = runLen;
            // Compaction runs only at pivot 128. Steps measure the compacted runs as well only
            // when compaction removed runs.
            if (pivot == 128)
                altLen = compactRuns(pixBuf, runLen, runBuf);
            // Starts at 32767 so that any step result below it wins.
            int score = 32767;
            // for each scanning step in steps
            for (int i = 0; i < steps.size(); i++) {
                int result = ((ScanBase) steps.get(i)).measure(x, y, runLen, pixBuf, rotation, pivot);
                if (result < score)
                    score = result;
                if (altLen != runLen) {
                    result = ((ScanBase) steps.get(i)).measure(x, y, altLen, runBuf, rotation, pivot);
                    if (result < score)
                        score = result;
                }
                ((ScanBase) steps.get(i)).removeInvalid(pos, true);
                ((ScanBase) steps.get(i)).removeInvalid(pos, false);
            }
            // Derive the step size from the lowest score
            slate = score / 8;
            // A score of 0 would give a step of 0 and stall the loop, so slate is at least 1.
            // Example: a lowest score of 20 gives slate 2.
            if (slate == 0)
                slate = 1;
            // check whether the scan step is adjusted
            if (slate < minStep) {
                // scanStep only shrinks here and never grows past minStep. After a low slate it
                // stays reduced until eight later lines in a row give slate at or above minStep.
                // Example: minStep 4 and slate 2 keep the step at 2 for at least the next eight
                // lines.
                relaxStep = 8;
                if (slate < scanStep)
                    scanStep = slate;
            } else if (relaxStep > 0) {
                // If relaxStep counter reaches 0 after decrementing -> Set current step(scanStep) to minStep
                if (--relaxStep == 0)
                    scanStep = minStep;
            }
            // Continue with vertical/horizontal scan to next scan line
            pos += scanStep;
        }
        return pivot;
    }


    /* Merges a run followed by a single-pixel run into one run.
     * Only called when pivot is 0x80. */
    private int compactRuns(int[] in, int length, int[] out) {
        int i;
        int index = 0;
        // Run length buffer holding compacted run lengths
        for (i = 0; i < length; i++) {
            // Odd entries are dark runs (see collectRuns). A dark run followed by a one-pixel
            // light run absorbs that pixel and the next dark run. Example: [4,5,1,3,6] becomes
            // [4,9,6]. Three entries collapse to one, so the light and dark parity stays aligned.
            if (i % 2 == 1 && in[i + 1] == 1) { // next run is a single pixel
                out[index++] = in[i] + 1 + in[i + 2]; // sum of the three runs
                i += 2; // skip the merged runs
            } else
                out[index++] = in[i]; // storing most recent run into off buffer
        }
        return index;
    }

    private void scanSegment(ScanBase scanner, TextLine seg1, TextLine seg2, int[] pixBuf, int overlap) {
        int lastComp;
        int length, diff1, diff2;

        int polarity = seg1.getAngle();
        int layer1 = seg1.getLayer();
        int layer2 = seg2.getLayer();

        // For angles 90 and 270, segments are walked by y with x = slope*y+intercept; other angles
        // are walked by x.
        boolean inverted = (polarity == 90 || polarity == 270); // true for vert scanline check
        int firstMin = inverted ? (int) seg1.getStart().y : (int) seg1.getStart().x;
        int firstMax = inverted ? (int) seg1.getEnd().y : (int) seg1.getEnd().x;
        int secondMin = inverted ? (int) seg2.getStart().y : (int) seg2.getStart().x;
        int secondMax = inverted ? (int) seg2.getEnd().y : (int) seg2.getEnd().x;

        // Ends are ordered so that the walk below always runs with an increasing coordinate.
        if ((diff1 = firstMax - firstMin) < 0) { // bounds order check
            lastComp = firstMin; // swapping larger and smaller
            firstMin = firstMax;
            firstMax = lastComp;
            diff1 = -diff1; // forcing positivity
        }

        if ((diff2 = secondMax - secondMin) < 0) { // bounds order check
            lastComp = secondMin; //swapping bigger and smaller
            secondMin = secondMax;
            secondMax = lastComp;
            diff2 = -diff2; // forcing positivity
        }

        // Overlap 0 starts both traces at the later of the two starts and stops at the earlier
        // end. Overlap 1 starts each at its own start and runs for the shorter span. Example: seg1
        // x 10..50 and seg2 x 30..40 give both from 30 with length 10 for overlap 0, and 10 and 30
        // with length 10 for overlap 1. The loop is inclusive, so length+1 lines are traced.
        if (overlap == 0) {
            // trying to find the overlapping range of two lines
            firstMin = Math.max(firstMin, secondMin); // larger of two starting points
            secondMin = Math.max(firstMin, secondMin);
            lastComp = Math.min(firstMax, secondMax); // smaller of two ending points
            lastComp = Math.min(lastComp, secondMax);
            length = lastComp - firstMin; // loop length
            if (length < 0)
                return;
        } else
            length = Math.min(diff1, diff2); // setting till segment of lesser length
        int tail = 0;
        while (tail <= length) {
            //loop spanning till least segment length
            int px1, py1, px2, py2; // ending coords for LINES
            if (inverted) {
                py1 = firstMin + tail; // initial point's y
                px1 = (int) (seg1.getSlope() * py1 + seg1.getIntercept()); // initial point's x
                py2 = secondMin + tail; // end point's y
                px2 = (int) (seg2.getSlope() * py2 + seg2.getIntercept()); // end point's x
            } else {
                px1 = firstMin + tail; //initial point's x
                py1 = (int) (seg1.getSlope() * px1 + seg1.getIntercept()); // initial point's y
                px2 = secondMin + tail; //end point's x
                py2 = (int) (seg2.getSlope() * px2 + seg2.getIntercept()); // end point's y
            }
            // Line bounds check
            if (px1 >= 0 && px1 < width && py1 >= 0 && py1 < height && px2 >= 0 && px2 < width && py2 >= 0) {
                // Each end is moved off pixels at or above its layer. For 90, px1 steps +x and px2
                // steps -x; 270 is the reverse. For 180, py1 steps +y and py2 steps -y; 360 is the
                // reverse. Other angles keep the ends. An end can stop one pixel outside the
                // image, which the trace reads as 1.
                if (py2 < height) {
                    // moving the line ends off pixels at or above the layer value
                    if (polarity == 90) {
                        //horizontalRight
                        if (isAtLeast(px1, py1, layer1))
                            // inc px1 till boundary is not reached
                            while (++px1 < width && isAtLeast(px1, py1, layer1)) ;
                        if (isAtLeast(px2, py2, layer2))
                            // dec px2 till image boundary is not reached
                            while (--px2 >= 0 && isAtLeast(px2, py2, layer2)) ;
                    } else if (polarity == 180) {
                        //downVertical
                        if (isAtLeast(px1, py1, layer1))
                            // inc py1 till boundary is not reached
                            while (++py1 < height && isAtLeast(px1, py1, layer1)) ;
                        if (isAtLeast(px2, py2, layer2))
                            // dec py2 till image boundary is not reached
                            while (--py2 >= 0 && isAtLeast(px2, py2, layer2)) ;
                    } else if (polarity == 270) {
                        //horizontalLeft
                        if (isAtLeast(px1, py1, layer1))
                            // dec px1 till image boundary is not reached
                            while (--px1 >= 0 && isAtLeast(px1, py1, layer1)) ;
                        if (isAtLeast(px2, py2, layer2))
                            // inc px2 till image boundary is not reached
                            while (++px2 < width && isAtLeast(px2, py2, layer2)) ;
                    } else if (polarity == 360) {
                        //upwardVertical
                        if (isAtLeast(px1, py1, layer1))
                            // dec py1 till image boundary is not reached
                            while (--py1 >= 0 && isAtLeast(px1, py1, layer1)) ;
                        if (isAtLeast(px2, py2, layer2))
                            // inc py2 till image boundary is not reached
                            while (++py2 < height && isAtLeast(px2, py2, layer2)) ;
                    }
                    // The threshold runs from layer1 at seg1's end to layer2 at seg2's end.
                    int lineLen = traceLine(px1, py1, px2, py2, pixBuf, layer1, layer2);
                    if (scanner.decode(lineLen) != -1)
                        scanner.link(lineLen, pixBuf, seg1, seg2);
                    else {
                        // Mark single-pixel runs that follow wider runs
                        int singles = 0;
                        // Fallback when the raw runs do not decode: a one-pixel run after a wider
                        // run is marked -1. Each merge turns three entries into one, hence
                        // 2*singles fewer runs.
                        for (int i = 1; i < lineLen - 1; i++) {
                            if (pixBuf[i] == 1 && pixBuf[i - 1] > 1) {
                                pixBuf[i] = -1; // marking for removal
                                singles++;
                            }
                        }
                        // Try decoding with the marked runs merged
                        if (scanner.decode(lineLen - 2 * singles) != -1) {
                            int off = 0;
                            for (int i = 1; i < lineLen; i++) {
                                if (pixBuf[i] == -1) { // removing marked run
                                    // The previous run gains the marked pixel and the following
                                    // run. Example: [4,7,1,6] becomes [4,14].
                                    pixBuf[i - 1 - off] += pixBuf[i + 1] + 1; // merging
                                    i++; // advancing ptr
                                    off += 2; // heading to sum
                                } else
                                    pixBuf[i - off] = pixBuf[i];
                            }
                            lineLen -= 2 * singles;
                            scanner.link(lineLen, pixBuf, seg1, seg2);
                        } else {
                            // Try with wide scan
                            lineLen = traceLineWide(px1, py1, px2, py2, pixBuf, layer1, layer2);
                            if (scanner.decode(lineLen) != -1)
                                scanner.link(lineLen, pixBuf, seg1, seg2);
                        }
                    }
                }
            }
            tail++;
        }
        // These steps get a final link call without run data
        if (scanner instanceof ThresholdStep || scanner instanceof LineStep)
            scanner.link(-1, null, seg1, seg2);
    }

    // retrieving image's gray scale data
    public int pixelAt(int x, int y) {
        // Outside the image reads as 255, which is light at any threshold up to 255.
        if (x >= 0 && y >= 0 && x < width && y < height)
            // returning image's grayscale value
            return pixels.getGray(x, y);
        else
            return 255;
    }

    // horizontally-vertically imaged 1D scanner
    public int collectRuns(int x, int y, int[] result, int pivot, int rotation, int[] buffer) {
        int index;
        // Rotations 90 and 270 read row y; others read column x. 90 and 180 read from index 0
        // forward; other rotations read from the far end back.
        boolean picked = (rotation == 90 || rotation == 270); // true when reading a row
        int length; // used after initialization
        if (picked) {
            pixels.readRow(y, buffer); // filling buffer w/ rows of gray points
            // Once found is set, earlier results are overwritten with 255 in the line buffer
            // before runs are counted.
            if (found != null)
                // mark previously picked results in this row line
                markRow(y, buffer);
            length = width; // length= image's width
        } else {
            pixels.readColumn(x, buffer); // filling buffer w/ cols of gray points
            if (found != null)
                // mark previously picked results in this col line
                markColumn(x, buffer);
            length = height; // scanning length will be image's height
        }
        result[0] = 0; //adding first run length(0)
        boolean flag = statistics.isComputed();
        //initialization
        index = 0; //buffer's counter
        // old starts at 1, so result[0] is the leading run at or above pivot (0 when the line
        // starts dark). Even entries are light runs and odd entries dark ones. Example: grays
        // [200,200,30,30,30,200] with pivot 128 give [2,3,1,0] and return 3.
        int old = 1; //previous binary value
        int counter = 0; //No. of runs counter
        while (index < length) {
            // iterating through buffer
            int bar; //buffer position
            if (rotation == 90 || rotation == 180)
                // if horizontal/downward vertical
                bar = index; // then start bar at first element
            else //bar-> last element of length-> 0->length
                bar = length - 1 - index;
            int aux = buffer[bar]; // gray point at location bar
            // The histogram is filled only until computeStats runs, so it reflects the lines read
            // before that call. aux must be a valid histogram index.
            if (!flag)
                //if statistics was not computed, incrementing counter in histogram
                statistics.histogram[aux] += 1;
            int now = aux >= pivot ? 1 : 0; // comparing gray point against thresld
            if (now != old) { //if the binary value changes
                old = now;
                counter++; // incrementing run length counter
                result[counter] = 0; //begin next run length count
            }
            result[counter]++; //incementing run length counter
            index++;
        }
        // The run array always ends with a 0 entry. The return value is its index, which equals
        // the number of runs.
        counter++; //ending run length counter
        result[counter] = 0; //last run_length count
        return counter;
    }

    // Bresenham's line algorithm: returns buffer of run length codes of segment between heads
    public int traceLine(int sx, int sy, int ex, int ey, int[] result, int start, int end) {
        return traceLineChecked(sx, sy, ex, ey, result, start, end, true);
    }

    public int traceLineChecked(int sx, int sy, int ex, int ey, int[] results, int start, int end, boolean check) {
        int dx = Math.abs(ex - sx); // setting vertices distances
        int dy = Math.abs(ey - sy); // setting vertices distances
        // Majority values
        boolean steep = dx > dy;
        int major = steep ? dx : dy;
        int minor = steep ? dy : dx;
        int inc = major / 2;
        int x = sx; // vertex starting pt. as initial x
        int y = sy; // vertix starting pt as initial y
        //initialization
        int index = 0; // run index
        // old starts at 0, so results[0] counts pixels below the threshold (0 if the first pixel
        // is at or above it) and even entries are dark runs. This is the reverse of collectRuns,
        // where even entries are light.
        int old = 0; // previous binary value
        int j=0; int i=0; // coordinates of the previous pixel
        results[0] = 0; // inserting first run length value

        // st fixes the threshold at start when both layers match or when (ex-sx)+(ey-sy) is zero;
        // the second case keeps the interpolation below from dividing by zero, for example on a
        // trace from (0,10) to (10,0).
        boolean st = (start==end) || ((ex-sx)+(ey-sy))==0;
        int threshold = 0;
        if (st)
            threshold = start;
        do {
            // iterating through vertices
            if (!st)
                threshold = end + ((start-end) * ((ex-x)+(ey-y))	/ ((ex-sx)+(ey-sy)));
            // boundary check of vertix
            int now = (x < 0 || y < 0 || x >= width || y >= height) ? 1 : binarize(x, y, threshold);
            if (now != old) { //if current and old values are not same
                old = now;
                // merge an isolated single pixel into the previous run
                if (results[index] == 1 && index > 0 && check && isEdgePixel(j, i, threshold)) {
                    results[--index] ++;
                    }
                else
                    // start a new run
                    results[++index] = 0;
                }
            // incementing run length size
            results[index]++;
            i = y; j = x;
            boolean advance = false;
            // decrementing major axis< minor axis
            inc -= minor;
            // swithc between major-minor axis
            if (inc < 0) {
                // if already in minor axis swith major
                advance = true; // advancing along major axis
                inc += major; // resetting increment variable
            }
            if (steep) {
                //if vector scan at major slop
                if (x == ex) //reached end of scan
                    break;
                if (ex > sx)//incrementing till final scan location
                    x++;
                else
                    x--; // decrementing
                // A minor-axis step is split into two 4-connected steps, so the pixel at the new x
                // and the old y is also sampled. A trace therefore visits dx+dy+1 pixels.
                if (advance) {
                    // if advance flag along major area indices
                    // boundary check on vertices
                    now = (x < 0 || y < 0 || x >= width || y >= height) ? 1 : binarize(x, y, threshold);
                    if (now != old) {
                        old = now;
                        // merge an isolated single pixel into the previous run
                        if (results[index] == 1 && index > 0 && check && isEdgePixel(j, i, threshold)) {
                            index--;
                            results[index]++;
                        }
                        else
                            // start a new run
                            results[++index] = 0;
                        }
                    results[index]++;
                    i = y; j = x;
                    if (ey > sy) // incrementing till final Scan Location
                        y++;
                    else
                        y--; // decrementing
                }
            } else {
                //if vector scan at subminor slop
                if (y == ey) //reached end of scan
                    break;
                if (ey > sy) // incrementing till final scan location
                    y++;
                else
                    y--; // decrementing
                if (advance) {
                    // boundary check on vertices
                    now = (x < 0 || y < 0 || x >= width || y >= height) ? 1 : binarize(x, y, threshold);

                    if (now != old) {
                        old = now;
                        // merge an isolated single pixel into the previous run
                        if (results[index] == 1 && index > 0 && check && isEdgePixel(j, i, threshold)) {
                            index--;
                            results[index]++;
                        }
                        else
                            // start a new run
                            results[++index] = 0;
                    }
                    results[index]++;
                    i = y; j = x;
                    if (ex > sx) // incrementing till final Scan Location
                        x++;
                    else
                        x--; // decrementing
                }
            }
        } while (true); // end of scan
        // A trailing 0 is appended, and the return value is the number of runs.
        results[++index] = 0;
        return index;
    }

    //wide line algorithm
    // Bresenham's line algorithm: returns buffer of run length codes of segment between heads
    public int traceLineWide(int sx, int sy, int ex, int ey, int[] results, int start, int end) {
        // Unlike traceLineChecked, diagonal steps stay diagonal, so major+1 pixels are sampled,
        // and no single-pixel runs are merged.
        int index = 0;
        int dx = Math.abs(ex - sx); // distance between x co-ordinates
        int dy = Math.abs(ey - sy); //distance between y co-ordinates

        // Majority values
        boolean steep = dx > dy;
        int major = steep ? dx : dy; //x or y slope majority
        int minor = steep ? dy : dx; //x or y slope minority

        int inc = major / 2; //majority increment value

        int x = sx; //start x
        int y = sy; //start y
        int old = 0; //old path
        results[0] = 0; //keeping track of 0th pos in RL

        // Fixed threshold when both layers are equal or the line has no length
            boolean st = ((start == end) || (ex - sx + (ey - sy)) == 0);
            // The threshold follows the same rule as in traceLineChecked.
            int threshold;
            if (st) {
                threshold = start;
            }
            else
                threshold = 0;

            //If st is false the threshold is interpolated along the line
            do {

                if (!st)
                    threshold = end + ((start - end) * (ex - x + ey - y)) / (ex - sx + ey - sy);
                int now;
                // boundary check of vertix
                if (x < 1 || y < 1 || x >= width - 1 || y >= height - 1)
                    now = 1;
                else {
                    // A pixel counts as light if it or either neighbour across the major axis is
                    // at or above the threshold. The outer one-pixel border reads as light, which
                    // keeps neighbour reads inside the image.
                    now = binarize(x, y, threshold);
                    if (steep) {
                        now += binarize(x, y - 1, threshold)
                                + binarize(x, y + 1, threshold);
                    } else {
                        now += binarize(x - 1, y, threshold)
                                + binarize(x + 1, y, threshold);
                    }
                    if (now > 0) {
                        now = 1; //True
                    }
                }

                if (now != old) {
                    old = now;
                    results[++index] = 0;
                }
                results[index]++;

                //If we don't advance along major axis
                boolean advance = false;
                inc -= minor;
                //if adding on major axis
                if (inc < 0) {
                    advance = true; //Advance on major axis next...
                    inc += major;
                }
                //If we have reached the end on x axis
                if (steep) {
                    if (x == ex)
                        break;
                    if (ex > sx)
                        x++;
                    else
                        x--;
                    if (advance) {
                        if (ey > sy)
                            y++;
                        else
                            y--;
                    }
                    continue;
                }

                //If we have reached the end on y axis
                if (y == ey)
                    break;
                if (ey > sy)
                    y++;
                else
                    y--;
                if (advance) {
                    if (ex > sx)
                        x++;
                    else
                        x--;
                }
                continue;
            } while (true);
            results[++index] = 0;
            return index;
        }

    //Blanks the pixels of previously found candidates in a column
    public void markColumn(int x, int[] buffer) {
        //For each candidate found
        for (Detection candidateFound : (ArrayList<Detection>) found) {
            //pixel co-ordinates of the current bounds
            Rect bounds = candidateFound.getBounds();
            //If the X is within the bounds of the candidate
            if (x >= bounds.left && x < bounds.left + bounds.width) {
                //get corners of current candidate's bounds
                RegionChecker corners = candidateFound.getCorners();
                //Top and bottom
                int lX = bounds.top;
                // Walks in from each end of the bounding box past pixels outside the corner
                // region, then sets entries from lX up to, but not including, rX to 255. rX is
                // clamped to the buffer length.
                int rX = (bounds.top + bounds.height - 1);
                //While the current point is outside the candidate
                while (lX < rX && !corners.containsPixel(x, lX)) {
                    //Increment to next vertex of the patch
                    ++lX;
                }
                //If left most < 0 then assign left most <- 0
                if (lX < 0)
                    lX = 0;
                //Right most assignment
                rX = bounds.top + bounds.height - 1;
                //While the current point is outside the candidate
                while (rX > bounds.top && !corners.containsPixel(x, rX))
                    --rX;
                //Clamp to the length of the buffer
                if (rX >= buffer.length)
                    rX = buffer.length;
                //While we are still within outer left & inner right x co-ordinate
                int increment = lX;
                while (increment < rX) {
                    buffer[increment] = 255;
                    ++increment;
                }
            }
        }
    }

    //Blanks the pixels of previously found candidates in a row
    public void markRow(int y, int[] buffer) {
        //For each candidate found
        for (Detection candidateFound : (ArrayList<Detection>) found) {
            //pixel co-ordinates of the current bounds
            Rect bounds = candidateFound.getBounds();
            //If the Y is within the bounds of the candidate
            if (y >= bounds.top && y < bounds.top + bounds.height) {
                //get corners of current candidate's bounds
                RegionChecker corners = candidateFound.getCorners();
                //Left and right
                int tY = bounds.left;
                // Same as markColumn with x and y swapped.
                int lY = (bounds.left + bounds.width - 1);
                //While the current point is outside the candidate
                while (tY < lY && !corners.containsPixel(tY, y)) {
                    //Increment to next vertex of the patch
                    ++tY;
                }
                //If top most < 0 then assign top most <- 0
                if (tY < 0)
                    tY = 0;
                //Left most assignment
                lY = bounds.left + bounds.width - 1;
                //While the current point is outside the candidate
                while (lY > bounds.left && !corners.containsPixel(lY, y))
                    --lY;
                //Clamp to the length of the buffer
                if (lY >= buffer.length) {
                    lY = buffer.length;
                }
                //While we are still within outer left & inner right y co-ordinate
                for (int increment = tY; increment < lY; increment = increment + 1) {
                    buffer[increment] = 255;
                }
            }
        }
    }

    /**
     * True when any point rectangle of the line lies inside any earlier result. found must be
     * non-null.
     */
    public boolean overlapsResult(TextLine line) {
        int i;
        for (i = 0; i < found.size(); i++) {
            RegionChecker corners = ((Detection) found.get(i)).getCorners();
            for (int j = 0; j < line.getPoints().size(); j++) {
                Rect pBounds = (Rect) line.getPoints().get(j);
                if (corners.containsRect(pBounds))
                    return true;
            }
        }
        return false;
    }

    //Only used in traceLineChecked. returns true if all eight neighbor pixels differ from the pixel itself
    private boolean isEdgePixel(int j, int i, int threshold) {

        // Border pixels are never edge pixels, which also keeps the neighbour reads inside the
        // image.
        if ((j <= 0) || (i <= 0) || (j >= width - 1) || (i >= height - 1)) {
            return false;

        }
        //check in total eight points around searched point and only if all are different from itself it returns true
        int component = binarize(j,i,threshold);

        // Returns true only if all eight neighbours have the other value.
        if (binarize(j - 1, i - 1, threshold) == component){
            return false;
        }

        if (binarize(j, i - 1, threshold) == component)
            return false;

        if (binarize(j + 1, i - 1, threshold) == component)
            return false;

        if (binarize(j - 1, i, threshold) == component)
            return false;

        if (binarize(j + 1, i, threshold) == component)
            return false;

        if (binarize(j - 1, i + 1, threshold) == component)
            return false;

        if (binarize(j, i + 1, threshold) == component)
            return false;

        if (binarize(j + 1, i + 1, threshold) == component)
            return false;

        return true;

    }

    //tests whether a pixel's gray value is at least the given value
    public boolean isAtLeast(int x, int y, int gray) {
        // Unlike pixelAt, there is no bounds check, so callers must pass in-image coordinates.
        return this.pixels.getGray(x, y) >= gray;
    }

    //tests whether a pixel's gray value is below the given value
    public boolean isBelow(int x, int y, int gray) {
        return this.pixels.getGray(x, y) < gray;
    }

    public int binarize(int j, int i, int gray) {
        // j is x and i is y; 1 means at or above gray.
        return this.pixels.getGray(j, i) >= gray ? 1 : 0;
    }

}
