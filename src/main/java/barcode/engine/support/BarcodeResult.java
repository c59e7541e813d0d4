package barcode.engine.support;

import app.barcode.Rect;
import app.barcode.RegionChecker;

/**
 * One decoded barcode as the engine collects it: its text, the option bits it was read with, its
 * four corners and its rotation.
 */
public class BarcodeResult {

	private int options;
	private String data;
	private int rotation;
	private float[] xs = new float[4];
	private float[] ys = new float[4];

	public void setOptions(int options) {
		this.options = options;
	}

	public int getOptions() {
		return options;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	/**
	 * Takes the four corners in order; without corners, those of bounds clockwise from its left
	 * top. The rotation is the direction from corner 1 to corner 2 in degrees, clockwise in image
	 * coordinates: 0 when upright, 90 after a quarter turn clockwise.
	 */
	public void setGeometry(RegionChecker corners, Rect bounds) {
		for (int i = 0; i < 4; i++) {
			if (corners != null) {
				xs[i] = corners.xs[i];
				ys[i] = corners.ys[i];
			} else {
				xs[i] = bounds.left + ((i == 1 || i == 2) ? bounds.width : 0);
				ys[i] = bounds.top + ((i >= 2) ? bounds.height : 0);
			}
		}
		int degrees = (int) Math.round(Math.toDegrees(Math.atan2(ys[1] - ys[0], xs[1] - xs[0])));
		rotation = ((degrees % 360) + 360) % 360;
	}

	public int getRotation() {
		return rotation;
	}

	public float getX1() {
		return xs[0];
	}

	public float getY1() {
		return ys[0];
	}

	public float getX2() {
		return xs[1];
	}

	public float getY2() {
		return ys[1];
	}

	public float getX3() {
		return xs[2];
	}

	public float getY3() {
		return ys[2];
	}

	public float getX4() {
		return xs[3];
	}

	public float getY4() {
		return ys[3];
	}
}
