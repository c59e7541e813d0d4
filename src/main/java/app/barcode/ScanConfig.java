package app.barcode;

/**
 * Settings of one ImageScanner.detect call: which steps run and the scan limits. The engine sets
 * one use flag per option bit.
 */
public class ScanConfig {

	// Steps, in the order detect creates them
	public boolean useThreshold;
	public boolean useCode39;
	public boolean useCode39Inverted;
	public boolean usePatternB;
	public boolean useFinderStep;
	public boolean useLineStep;
	public boolean usePatternA;
	public boolean useRingStep;
	public boolean useDotStep;
	public boolean usePdf417Decoder;
	public boolean useInterleaved;
	public boolean useSevenBar;
	public boolean usePattern13;
	public boolean usePattern14;
	public boolean useBarcodeReader;
	public boolean usePostal;
	public boolean usePdf417Detector;
	public boolean useRotatedGrid;
	public boolean useFinderPattern;

	// EAN/UPC add-on readers, 2 and 5 digits
	public boolean useWidthTwo;
	public boolean useWidthFive;

	// Code39 (true) or PatternEncoder (false) reads Code 39
	public boolean dualEncoding = true;
	// Check digits are required when set
	public boolean mode;

	public int threshold = 128;
	// 90, 180, 270 or 360: the direction the scan lines run
	public int rotation = 90;
	// Lines between scan lines
	public int minStep = 2;
	public int maxResults = Integer.MAX_VALUE;
	// A pass stops once it holds this many candidates
	public int targetCount = Integer.MAX_VALUE;
	public boolean wholeImage = true;
}
