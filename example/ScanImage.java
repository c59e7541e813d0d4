import OnBarcode.Barcode.BarcodeScanner.BarcodeDetail;
import OnBarcode.Barcode.BarcodeScanner.BarcodeScanner;
import OnBarcode.Barcode.BarcodeScanner.BarcodeType;

/**
 * Scans one image file for barcodes of one type and prints each result's text, rotation and
 * corners. Usage: java -cp target/classes example/ScanImage.java IMAGE TYPE (TYPE as in BarcodeType,
 * e.g. Code39, QRCode or All).
 */
public class ScanImage {

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: ScanImage IMAGE TYPE");
            System.exit(2);
        }
        BarcodeDetail[] details = BarcodeScanner.ScanInDetails(args[0], BarcodeType.valueOf(args[1]));
        if (details == null) {
            System.out.println("no barcode found");
            return;
        }
        for (BarcodeDetail detail : details) {
            System.out.println(detail.getData());
            System.out.println("  rotation " + detail.getRotation() + ", corners (" + detail.getX1() + ", " + detail.getY1() + ") ("
                    + detail.getX2() + ", " + detail.getY2() + ") (" + detail.getX3() + ", " + detail.getY3() + ") ("
                    + detail.getX4() + ", " + detail.getY4() + ")");
        }
    }
}
