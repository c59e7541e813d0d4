/*
 * A mutable point with public float coordinates, plus two static process-wide flags.
 */
package barcode.engine;

public class ScanPoint {
	
	public float x;
	
	public float y;
	
	public ScanPoint(float x0, float y0) {
		x = x0;
		y = y0;
	}

	public static boolean traceEnabled = false;

	public static boolean singlePass = false;
}
