/*
 * Describes a rectangular search area by its top-left and bottom-right points. Validity is worked
 * out once, in the constructor, so changing a point's public fields later leaves isValid
 * unchanged.
 */
package barcode.engine;

import app.barcode.ScanBase;

public class ScanRegion {

	private ScanPoint topLeft;
	private ScanPoint bottomRight;
	private boolean valid;

	public ScanRegion(ScanPoint tlp, ScanPoint brp) {
		topLeft = tlp;
		bottomRight = brp;
		validate();
	}

	public ScanRegion() {
		boolean pointTrace = ScanPoint.traceEnabled;
		
		topLeft = new ScanPoint(0.0f, 0.0f);
		bottomRight = new ScanPoint(100.0f, 100.0f);
		valid = true;

		if (pointTrace)
	 		ScanBase.sharedCounter++;
	}

	/**
	 * Invalid if any coordinate lies outside 0 to 100, or if width or height is zero or negative.
	 * For example, (10,10) to (10,50) fails because topLeft.x is not below bottomRight.x.
	 */
	private void validate() {

		if (topLeft.x < 0.0f || topLeft.x > 100.0f || topLeft.y < 0.0f || topLeft.y > 100.0f) {
			valid = false;
		} else if (bottomRight.x < 0.0f || bottomRight.x > 100.0f || bottomRight.y < 0.0f || bottomRight.y > 100.0f) {
			valid = false;
		} else if (topLeft.x >= bottomRight.x || topLeft.y >= bottomRight.y) {
			valid = false;
		} else {
			valid = true;
		}
	}

	public boolean isValid() {
		return valid;
	}

	public ScanPoint getTopLeft() {
		return topLeft;
	}

	public ScanPoint getBottomRight() {
		return bottomRight;
	}
}
