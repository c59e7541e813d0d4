package OnBarcode.Barcode.BarcodeScanner;

import barcode.engine.DecodedBarcode;
import barcode.engine.ScanOptions;
import barcode.engine.ScanRegion;

import java.awt.image.RenderedImage;
import java.util.ArrayList;

/**
 * This class contains static methods to decode barcodes from images
 */
public class BarcodeScanner {

	/**
	 * Private constructor to prevent class instantiation
	 */
	private BarcodeScanner() {}

	/**
	* Returns barcodes.
	*
	* @param imagePath Path of the image to be read
	* @param barcodeType Expected barcode type
	* @return Decoded barcode texts
	*/
	public static String[] Scan(String imagePath, BarcodeType barcodeType) {
		// These overloads take no ScanOptions. Region and single-barcode limits only apply through
		// the buildOptions paths.
		return barcode.engine.BarcodeReader.readStrings(imagePath, toSymbologyCode(barcodeType));
	}

	/**
	* Returns barcodes.
	* 
	* @param image RenderedImage object of the image to be read
	* @param barcodeType Expected barcode type
	* @return Decoded barcode texts
	*/
	public static String[] Scan(RenderedImage image, BarcodeType barcodeType) {
		return barcode.engine.BarcodeReader.readRenderedStrings(image, toSymbologyCode(barcodeType));
	}
	
	/**
	* Returns barcodes.
	* 
	* @param imagePath Path of the image to be read
	* @param barcodeType Expected barcode type
	* @param searchRegions List of the search regions or null to search for barcodes on the whole image.
	* @return Decoded barcode texts
	*/
	public static String[] ScanRegions(String imagePath, BarcodeType barcodeType, ArrayList<SRegion> searchRegions) {
		ScanOptions opts = buildOptions(false, searchRegions);
		return barcode.engine.BarcodeReader.readStringsWithParams(imagePath,  toSymbologyCode(barcodeType), opts);
	}

	/**
	* Returns barcodes.
	* 
	* @param image The RenderedImage instance to be read
	* @param barcodeType Expected barcode type
	* @param searchRegions List of the search regions or null to search for barcodes on the whole image.
	* @return Decoded barcode texts
	*/
	public static String[] ScanRegions(RenderedImage image, BarcodeType barcodeType,  ArrayList<SRegion> searchRegions) {
		ScanOptions opts = buildOptions(false, searchRegions);
		return barcode.engine.BarcodeReader.readRenderedImageStrings(image, toSymbologyCode(barcodeType), opts);
	}

	/**
	* Returns one barcode result.
	* 
	* @param imagePath Path of the image to be read
	* @param barcodeType Expected barcode type
	* @return Decoded barcode texts
	*/
	public static String[] ScanSingleBarcode(String imagePath, BarcodeType barcodeType) {
		// Single-barcode mode still returns an array; only the engine option differs from Scan.
		ScanOptions opts = buildOptions(true, null);
		return barcode.engine.BarcodeReader.readStringsWithParams(imagePath,  toSymbologyCode(barcodeType), opts);
	}

	/**
	* Returns one barcode result.
	* 
	* @param image The RenderedImage instance to be read
	* @param barcodeType Expected barcode type
	* @return Decoded barcode texts
	*/
	public static String[] ScanSingleBarcode(RenderedImage image, BarcodeType barcodeType) {
		ScanOptions opts = buildOptions(true, null);
		return barcode.engine.BarcodeReader.readRenderedImageStrings(image, toSymbologyCode(barcodeType), opts);
	}

	/**
	* Returns one barcode result.
	* 
	* @param imagePath Path of the image to be read
	* @param barcodeType Expected barcode type
	* @param searchRegions List of the search regions or null to search for barcodes on the whole image.
	* @return Decoded barcode texts
	*/
	public static String[] ScanSingleBarcodeRegions(String imagePath, BarcodeType barcodeType, ArrayList<SRegion> searchRegions) {
		ScanOptions opts = buildOptions(true, searchRegions);
		return barcode.engine.BarcodeReader.readStringsWithParams(imagePath,  toSymbologyCode(barcodeType), opts);
	}

	/**
	* Returns one barcode result.
	* 
	* @param image The RenderedImage instance to be read
	* @param barcodeType Expected barcode type
	* @param searchRegions List of the search regions or null to search for barcodes on the whole image.
	* @return Decoded barcode texts
	*/
	public static String[] ScanSingleBarcodeRegions(RenderedImage image, BarcodeType barcodeType, ArrayList<SRegion> searchRegions) {
		ScanOptions opts = buildOptions(true, searchRegions);
		return barcode.engine.BarcodeReader.readRenderedImageStrings(image, toSymbologyCode(barcodeType), opts);
	}

	/**
	* Returns barcodes with details.
	* 
	* @param imagePath Path of the image to be read
	* @param barcodeType Expected barcode type
	* @return Decoded barcodes with details, or null if none were found
	*/
	public static BarcodeDetail[] ScanInDetails(String imagePath, BarcodeType barcodeType) {
		return toDetails(barcode.engine.BarcodeReader.readBarcodes(imagePath, toSymbologyCode(barcodeType)));
	}

	/**
	* Returns barcodes with details.
	* 
	* @param image The RenderedImage instance to be read
	* @param barcodeType Expected barcode type
	* @return Decoded barcodes with details, or null if none were found
	*/
	public static BarcodeDetail[] ScanInDetails(RenderedImage image, BarcodeType barcodeType) {
		return toDetails(barcode.engine.BarcodeReader.readRenderedBarcodes(image, toSymbologyCode(barcodeType)));
	}

	/**
	* Returns barcodes with details.
	* 
	* @param imagePath Path of the image to be read
	* @param barcodeType Expected barcode type
	* @param searchRegions List of the search regions or null to search for barcodes on the whole image.
	* @return Decoded barcodes with details, or null if none were found
	*/
	public static BarcodeDetail[] ScanRegionsInDetails(String imagePath, BarcodeType barcodeType, ArrayList<SRegion> searchRegions) {
		ScanOptions opts = buildOptions(false, searchRegions);
		return toDetails(barcode.engine.BarcodeReader.readBarcodesWithParams(imagePath,  toSymbologyCode(barcodeType), opts));
	}

	/**
	* Returns barcodes with details.
	* 
	* @param image The RenderedImage instance to be read
	* @param barcodeType Expected barcode type
	* @param searchRegions List of the search regions or null to search for barcodes on the whole image.
	* @return Decoded barcodes with details, or null if none were found
	*/
	public static BarcodeDetail[] ScanRegionsInDetails(RenderedImage image, BarcodeType barcodeType, ArrayList<SRegion> searchRegions) {
		ScanOptions opts = buildOptions(false, searchRegions);
		return toDetails(barcode.engine.BarcodeReader.readRenderedImageBarcodes(image, toSymbologyCode(barcodeType), opts));
	}

	/**
	* Returns one barcode result with details.
	* 
	* @param imagePath Path of the image to be read
	* @param barcodeType Expected barcode type
	* @return Decoded barcodes with details, or null if none were found
	*/
	public static BarcodeDetail[] ScanSingleBarcodeInDetails(String imagePath, BarcodeType barcodeType) {
		ScanOptions opts = buildOptions(true, null);
		return toDetails(barcode.engine.BarcodeReader.readBarcodesWithParams(imagePath,  toSymbologyCode(barcodeType), opts));
	}

	/**
	* Returns one barcode result with details.
	* 
	* @param image The RenderedImage instance to be read
	* @param barcodeType Expected barcode type
	* @return Decoded barcodes with details, or null if none were found
	*/
	public static BarcodeDetail[] ScanSingleBarcodeInDetails(RenderedImage image, BarcodeType barcodeType) {
		ScanOptions opts = buildOptions(true, null);
		return toDetails(barcode.engine.BarcodeReader.readRenderedImageBarcodes(image, toSymbologyCode(barcodeType), opts));
	}

	/**
	* Returns one barcode result with details.
	* 
	* @param imagePath Path of the image to be read
	* @param barcodeType Expected barcode type
	* @param searchRegions List of the search regions or null to search for barcodes on the whole image.
	* @return Decoded barcodes with details, or null if none were found
	*/
	public static BarcodeDetail[] ScanSingleBarcodeRegionsInDetails(String imagePath, BarcodeType barcodeType, ArrayList<SRegion> searchRegions) {
		ScanOptions opts = buildOptions(true, searchRegions);
		return toDetails(barcode.engine.BarcodeReader.readBarcodesWithParams(imagePath,  toSymbologyCode(barcodeType), opts));
	}

	/**
	* Returns one barcode result with details.
	* 
	* @param image The RenderedImage instance to be read
	* @param barcodeType Expected barcode type
	* @param searchRegions List of the search regions or null to search for barcodes on the whole image.
	* @return Decoded barcodes with details, or null if none were found
	*/
	public static BarcodeDetail[] ScanSingleBarcodeRegionsInDetails(RenderedImage image, BarcodeType barcodeType, ArrayList<SRegion> searchRegions) {
		ScanOptions opts = buildOptions(true, searchRegions);
		return toDetails(barcode.engine.BarcodeReader.readRenderedImageBarcodes(image, toSymbologyCode(barcodeType), opts));
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Internal functions
	// /////////////////////////////////////////////////////////////////////////////

	private static int toSymbologyCode(BarcodeType barcodeType) {
		if (barcodeType == BarcodeType.AustraliaPost) {
			return barcode.engine.BarcodeReader.typeAustraliaPost;
		} else if (barcodeType == BarcodeType.Codabar) {
			return barcode.engine.BarcodeReader.typeCodabar;
		} else if (barcodeType == BarcodeType.Code39) {
			return barcode.engine.BarcodeReader.typeCode39;
		} else if (barcodeType == BarcodeType.Code39Extension) {
			return barcode.engine.BarcodeReader.typeCode39Extension;
		} else if (barcodeType == BarcodeType.Code93) {
			return barcode.engine.BarcodeReader.typeCode93;
		} else if (barcodeType == BarcodeType.Code128) {
			return barcode.engine.BarcodeReader.typeCode128;
		} else if (barcodeType == BarcodeType.DataMatrix) {
			return barcode.engine.BarcodeReader.typeDataMatrix;
		} else if (barcodeType == BarcodeType.EAN8) {
			return barcode.engine.BarcodeReader.typeEan8;
		} else if (barcodeType == BarcodeType.EAN13) {
			return barcode.engine.BarcodeReader.typeEan13;
		} else if (barcodeType == BarcodeType.Identcode) {
			return barcode.engine.BarcodeReader.typeInterleaved2of5;
		} else if (barcodeType == BarcodeType.IntelligentMail) {
			return barcode.engine.BarcodeReader.typeIntelligentMail;
		} else if (barcodeType == BarcodeType.Interleaved2of5) {
			return barcode.engine.BarcodeReader.typeInterleaved2of5;
		} else if (barcodeType == BarcodeType.ISBN) {
			return barcode.engine.BarcodeReader.typeEan13;
		} else if (barcodeType == BarcodeType.ISSN) {
			return barcode.engine.BarcodeReader.typeEan13;
		} else if (barcodeType == BarcodeType.ITF14) {
			return barcode.engine.BarcodeReader.typeInterleaved2of5;
		} else if (barcodeType == BarcodeType.Leitcode) {
			return barcode.engine.BarcodeReader.typeInterleaved2of5;
		} else if (barcodeType == BarcodeType.PatchCode) {
			return barcode.engine.BarcodeReader.typePatchCode;
		} else if (barcodeType == BarcodeType.PDF417) {
			return barcode.engine.BarcodeReader.typePdf417;
		} else if (barcodeType == BarcodeType.Planet) {
			return barcode.engine.BarcodeReader.typePlanet;
		} else if (barcodeType == BarcodeType.Postnet) {
			return barcode.engine.BarcodeReader.typePostnet;
		} else if (barcodeType == BarcodeType.QRCode) {
			return barcode.engine.BarcodeReader.typeQrCode;
		} else if (barcodeType == BarcodeType.RM4SCC) {
			return barcode.engine.BarcodeReader.typeRm4scc;
		} else if (barcodeType == BarcodeType.UPCA) {
			return barcode.engine.BarcodeReader.typeUpcA;
		} else if (barcodeType == BarcodeType.UPCE) {
			return barcode.engine.BarcodeReader.typeUpcE;
		} else if (barcodeType == BarcodeType.All) {
			return barcode.engine.BarcodeReader.typeAll;
		} else {
			// A null barcodeType reaches this branch because every == comparison above is false
			// for null.
			return barcode.engine.BarcodeReader.typeCode128;
		}
	}

	/**
	 * Builds engine options. A null searchRegions gives an empty list, which the engine treats
	 * like no regions (see ScanOptions.hasNoRegions). WholeImage is never set, so it keeps its
	 * default of true.
	 */
	private static ScanOptions buildOptions(boolean isSingleBarcode,	ArrayList<SRegion> searchRegions) {
		
		ScanOptions opts = new ScanOptions();
		opts.setSingleBarcode(isSingleBarcode);

		ArrayList<ScanRegion> regions = new ArrayList<ScanRegion>();

		if (searchRegions != null) {
			for (SRegion sRegion : searchRegions) {
				
				// Coordinates are passed through unchanged. ScanRegion expects 0..100 and marks
				// out-of-range regions invalid instead of throwing, so invalid regions are still
				// added to the list.
				ScanRegion region = new ScanRegion(
					new barcode.engine.ScanPoint(sRegion.getLeftTopX(), sRegion.getLeftTopY()),
					new barcode.engine.ScanPoint(sRegion.getRightBottomX(), sRegion.getRightBottomY())
				);
				
				regions.add(region);
			}
		}

		opts.setRegions(regions);

		return opts;
	}

	/**
	 * Returns null, not an empty array, for both null and zero-length engine results, so every
	 * *InDetails caller must check for null.
	 */
	private static BarcodeDetail[] toDetails(DecodedBarcode[] barcodes) {
		
		if (barcodes != null && barcodes.length != 0) {
		
			BarcodeDetail[] detailsList = new BarcodeDetail[barcodes.length];

			for (int i = 0; i < barcodes.length; i++) {

				detailsList[i] = new BarcodeDetail();
				detailsList[i].setData(barcodes[i].getData());
				detailsList[i].setRotation(barcodes[i].getRotation());
				detailsList[i].setX1(barcodes[i].getX1());
				detailsList[i].setY1(barcodes[i].getY1());
				detailsList[i].setX2(barcodes[i].getX2());
				detailsList[i].setY2(barcodes[i].getY2());
				detailsList[i].setX3(barcodes[i].getX3());
				detailsList[i].setY3(barcodes[i].getY3());
				detailsList[i].setX4(barcodes[i].getX4());
				detailsList[i].setY4(barcodes[i].getY4());
			}

			return detailsList;
		}
		return null;
	}
}
