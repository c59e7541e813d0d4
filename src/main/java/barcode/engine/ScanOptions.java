/*
 * Holds the settings a scan reads: whether a single barcode is asked for, an optional list of
 * regions, and a whole-image flag that is true by default and set on its own.
 */
package barcode.engine;

import java.util.ArrayList;

public class ScanOptions {

	private boolean singleBarcode = false;

	private ArrayList<ScanRegion> regions = null;

	private boolean wholeImage = true;

	public boolean isSingleBarcode() {
		return singleBarcode;
	}

	public void setSingleBarcode(boolean singleBarcode) {
		this.singleBarcode = singleBarcode;
	}

	public ArrayList<ScanRegion> getRegions() {
		return regions;
	}

	public void setRegions(ArrayList<ScanRegion> regions) {
		this.regions = regions;
	}

	/**
	 * Treats null and an empty list the same, and BarcodeScanner.buildOptions passes an empty list
	 * when no regions are given.
	 */
	public boolean hasNoRegions() {
		return (regions == null || regions.size() == 0);
	}

	public boolean isWholeImage() {
		return wholeImage;
	}

	public void setWholeImage(boolean wholeImage) {
		this.wholeImage = wholeImage;
	}
}
