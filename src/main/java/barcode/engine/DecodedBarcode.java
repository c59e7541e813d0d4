/*
 * Carries one result out of the engine: its text, an integer rotation and four float point pairs,
 * all set and read through plain accessors that check nothing. BarcodeScanner.toDetails copies
 * each field into a BarcodeDetail, so a field added here reaches callers only if it is copied
 * there too.
 */
package barcode.engine;

public class DecodedBarcode {

	private String data;
	private int rotation;
	/**
	 * The four x/y pairs are passed on to BarcodeDetail unchanged.
	 */
	private float x1;
	private float y1;
	private float x2;
	private float y2;
	private float x3;
	private float y3;
	private float x4;
	private float y4;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public float getX1() {
		return x1;
	}

	public void setX1(float newX1) {
		x1 = newX1;
	}

	public float getY1() {
		return y1;
	}

	public void setY1(float newY1) {
		y1 = newY1;
	}

	public float getX2() {
		return x2;
	}

	public void setX2(float newX2) {
		x2 = newX2;
	}

	public float getY2() {
		return y2;
	}

	public void setY2(float newY2) {
		y2 = newY2;
	}

	public float getX3() {
		return x3;
	}

	public void setX3(float newX3) {
		x3 = newX3;
	}

	public float getY3() {
		return y3;
	}

	public void setY3(float newY3) {
		y3 = newY3;
	}

	public float getX4() {
		return x4;
	}

	public void setX4(float newX4) {
		x4 = newX4;
	}

	public float getY4() {
		return y4;
	}

	public void setY4(float newY4) {
		y4 = newY4;
	}
}
