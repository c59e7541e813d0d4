package OnBarcode.Barcode.BarcodeScanner;

/**
 * A search region: its left-top and right-bottom corners in percent of the image, 0 to 100. A
 * region that is out of range or empty is skipped by the scan.
 */
public class SRegion {

	private float leftTopX;
	private float leftTopY;
	private float rightBottomX;
	private float rightBottomY;

	public SRegion(float leftTopX, float leftTopY, float rightBottomX, float rightBottomY) {
		this.leftTopX = leftTopX;
		this.leftTopY = leftTopY;
		this.rightBottomX = rightBottomX;
		this.rightBottomY = rightBottomY;
	}

	public float getLeftTopX() {
		return leftTopX;
	}

	public float getLeftTopY() {
		return leftTopY;
	}

	public float getRightBottomX() {
		return rightBottomX;
	}

	public float getRightBottomY() {
		return rightBottomY;
	}
}
