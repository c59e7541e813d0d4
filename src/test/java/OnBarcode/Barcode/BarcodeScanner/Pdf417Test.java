/*
 * Draws PDF417 symbols with chosen data columns and error correction levels and checks what the
 * scanner reads upright, turned a quarter and turned a few degrees, along with the rotation and
 * corners that ScanInDetails reports. pdf417 builds a configured generator, and Symbols.draw sets
 * the content each time it draws. One configured symbol can therefore be drawn more than once, as
 * the truncated cases do.
 */
package OnBarcode.Barcode.BarcodeScanner;

import static OnBarcode.Barcode.BarcodeScanner.LinearReadersTest.assertReads;
import static OnBarcode.Barcode.BarcodeScanner.Symbols.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Pdf417;

class Pdf417Test {

    /**
     * columns sets the generator's data columns and level its preferred error correction level;
     * the content is left for Symbols.draw to set.
     */
    static Pdf417 pdf417(int columns, int level) {
        Pdf417 symbol = new Pdf417();
        symbol.setDataColumns(columns);
        symbol.setPreferredEccLevel(level);
        return symbol;
    }

    @Test
    void readsRowsWithTheirCorners() {
        assertReads(pdf417(3, 2), "PDF417 test text", 2, BarcodeType.PDF417, "PDF417 test text");
        BufferedImage image = draw(pdf417(3, 2), "PDF417 test text", 2);
        // The upright drawing must give exactly one detail, which is then passed with the image to
        // BarcodeScannerTest.assertCornersAround.
        BarcodeDetail[] details = BarcodeScanner.ScanInDetails(image, BarcodeType.PDF417);
        assertEquals(1, details.length);
        BarcodeScannerTest.assertCornersAround(image, details[0]);
    }

    @Test
    void readsEachCompactionMode() {
        assertReads(pdf417(4, 3), "12345678901234567890123456789", 2, BarcodeType.PDF417, "12345678901234567890123456789");
        String mixed = "Mixed Case text, with punctuation: @#! and bytes \u00e9\u00e8";
        assertReads(pdf417(5, 4), mixed, 2, BarcodeType.PDF417, mixed);
    }

    @Test
    void readsASymbolTurnedTwentyDegrees() {
        // The symbol has a 12-module quiet zone at scale 3 and is turned 20 degrees clockwise,
        // with bilinear interpolation, onto a grayscale square large enough to hold the turn.
        BufferedImage image = rotate(draw(new Pdf417(), "Angle test 42", 3, 12), 20, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        assertTexts(BarcodeScanner.Scan(image, BarcodeType.PDF417), "Angle test 42");
    }

    @Test
    void readsATruncatedSymbolWithoutStopPatternWithItsCornersAndRotation() {
        Pdf417 truncated = pdf417(3, 2);
        truncated.setMode(Pdf417.Mode.TRUNCATED);
        assertReads(truncated, "PDF417 test text", 2, BarcodeType.PDF417, "PDF417 test text");
        BufferedImage image = turn(draw(truncated, "PDF417 test text", 2), 1);
        BarcodeDetail[] details = BarcodeScanner.ScanInDetails(image, BarcodeType.PDF417);
        assertEquals(1, details.length);
        // Symbols.turn goes clockwise, and one quarter turn must be reported as a rotation of 90.
        assertEquals(90, details[0].getRotation());
        BarcodeScannerTest.assertCornersAround(image, details[0]);
    }

    @Test
    void givesATruncatedSymbolTurnedAFewDegreesItsRotation() {
        Pdf417 truncated = new Pdf417();
        truncated.setMode(Pdf417.Mode.TRUNCATED);
        BufferedImage image = rotate(draw(truncated, "Skew 417 text", 3, 12), 10, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        BarcodeDetail[] details = BarcodeScanner.ScanInDetails(image, BarcodeType.PDF417);
        assertEquals(1, details.length);
        // A 10-degree clockwise turn from Symbols.rotate must be reported as exactly 10.
        assertEquals(10, details[0].getRotation());
    }
}
