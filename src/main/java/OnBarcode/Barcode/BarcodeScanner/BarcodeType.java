package OnBarcode.Barcode.BarcodeScanner;

/**
 * Enumeration barcode types.
 */
	public enum BarcodeType {
	
    /**
     * Australia Post
     */
	AustraliaPost,
	
    /**
     * Codabar
     */
	Codabar,
	
    /**
     * Code 39
     */
	Code39,
	
    /**
     * Code 39 Extension
     */
	Code39Extension,
	
    /**
     * Code 93
     */
	Code93,
	
    /**
     * Code 128
     */
	Code128,
	
    /**
     * DataMatrix
     */
	DataMatrix,
	
    /**
     * EAN 8
     */
	EAN8,
	
    /**
     * EAN 13
     */
	EAN13,
	
    /**
     * Identcode
     */
	Identcode,
	
    /**
     * Intelligent Mail
     */
	IntelligentMail,
	
    /**
     * Interleaved 2 of 5
     */
	Interleaved2of5,
	
    /**
     * ISBN
     */
	ISBN,
	
    /**
     * ISSN
     */
	ISSN,
	
    /**
     * ITF14
     */
	ITF14,
	
    /**
     * Leitcode
     */
	Leitcode,
	
    /**
     * PatchCode
     */
	PatchCode,
	
    /**
     * PDF417
     */
	PDF417,
	
    /**
     * Planet
     */
	Planet,
	
    /**
     * Postnet
     */
	Postnet,
	
    /**
     * QR Code
     */
	QRCode,
	
    /**
     * RM4SCC
     */
	RM4SCC,
	
    /**
     * UPC A
     */
	UPCA,
	
    /**
     * UPC E
     */
	UPCE,
	
    /**
     * All
     */
	All
}
