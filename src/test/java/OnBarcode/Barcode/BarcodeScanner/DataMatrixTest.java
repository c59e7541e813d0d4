/*
 * Reads Data Matrix drawings with Okapi: the smallest square with its corners and rotation,
 * rectangular sizes, a symbol turned 15 degrees, each encodation mode, a size with four data
 * regions, and a symbol with a white blot that must still decode. Corners are checked with
 * BarcodeScannerTest.assertCornersAround, so its 5-pixel margin applies at three pixels a module
 * here.
 */
package OnBarcode.Barcode.BarcodeScanner;

import static OnBarcode.Barcode.BarcodeScanner.LinearReadersTest.assertReads;
import static OnBarcode.Barcode.BarcodeScanner.Symbols.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.DataMatrix;

class DataMatrixTest {

    @Test
    void readsTheSmallestSymbolWithItsCornersAndRotation() {
        // The smallest square, at three pixels a module.
        assertReads(new DataMatrix(), "123456", 3, BarcodeType.DataMatrix, "123456");
        // One quarter turn, so the rotation must be 90 and the corners must sit on the box of the
        // dark pixels.
        BufferedImage image = turn(draw(new DataMatrix(), "123456", 3), 1);
        BarcodeDetail[] details = BarcodeScanner.ScanInDetails(image, BarcodeType.DataMatrix);
        assertEquals(1, details.length);
        assertEquals(90, details[0].getRotation());
        BarcodeScannerTest.assertCornersAround(image, details[0]);
    }

    @Test
    void readsARectangularSizeOfTwoPixelsAModule() {
        // 12x26: its width comes after 32 in the table of rectangular widths
        DataMatrix rectangular = new DataMatrix();
        rectangular.setPreferredSize(27);
        // Two pixels a module leaves little slack for sampling.
        assertReads(rectangular, "RECT12", 2, BarcodeType.DataMatrix, "RECT12");
    }

    @Test
    void readsASymbolTurnedAnOddAngle() {
        // Nearest-neighbour rotation keeps every pixel pure black or white, so only the odd angle
        // tests the sampling grid, not grey edges.
        BufferedImage image = rotate(draw(new DataMatrix(), "Angle test 42", 3, 12), 15, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        assertTexts(BarcodeScanner.Scan(image, BarcodeType.DataMatrix), "Angle test 42");
    }

    @Test
    void readsEveryModeAndSeveralSizes() {
        assertReads(new DataMatrix(), "Hello DataMatrix 123", 3, BarcodeType.DataMatrix, "Hello DataMatrix 123");
        // C40 and Text, with the values of their third shift set
        assertReads(new DataMatrix(), "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789ABCDEF", 3, BarcodeType.DataMatrix,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789ABCDEF");
        // Upper case with braces, bar and tilde mixed in, then the same in lower case.
        assertReads(new DataMatrix(), "ABCDEFGHIJKLMNOP{QRSTUVWXYZ|}~ABCDEF", 3, BarcodeType.DataMatrix, "ABCDEFGHIJKLMNOP{QRSTUVWXYZ|}~ABCDEF");
        assertReads(new DataMatrix(), "abcdefghijklmnop{qrstuvwxyz|}~abcdef", 3, BarcodeType.DataMatrix, "abcdefghijklmnop{qrstuvwxyz|}~abcdef");
        // X12 and EDIFACT
        assertReads(new DataMatrix(), "ABC*DEF>GHI*JKL>MNO*PQR>STU*VWX", 3, BarcodeType.DataMatrix, "ABC*DEF>GHI*JKL>MNO*PQR>STU*VWX");
        assertReads(new DataMatrix(), ".A.B.C.D.E.F.G.H.I.J.K.L.M.N.O.P", 3, BarcodeType.DataMatrix, ".A.B.C.D.E.F.G.H.I.J.K.L.M.N.O.P");
        // Base 256
        assertReads(new DataMatrix(), "caf\u00e9 \u00fc", 3, BarcodeType.DataMatrix, "caf\u00e9 \u00fc");
        // four data regions
        String sentence = "The quick brown fox jumps over the lazy dog, then naps in the sun, 1234";
        // Seventy-one characters, long enough for a symbol with four data regions.
        assertReads(new DataMatrix(), sentence, 3, BarcodeType.DataMatrix, sentence);
        DataMatrix rectangular = new DataMatrix();
        // Forcing rectangular shapes at three pixels a module adds a second rectangular size to
        // the one read above.
        rectangular.setForceMode(DataMatrix.ForceMode.RECTANGULAR);
        assertReads(rectangular, "RECT12", 3, BarcodeType.DataMatrix, "RECT12");
    }

    @Test
    void correctsABlot() {
        // Decodes the same text as in readsEveryModeAndSeveralSizes, once a patch is erased.
        BufferedImage image = draw(new DataMatrix(), "Hello DataMatrix 123", 3);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        // A 12×12 white square at the centre, about four modules across at three pixels each,
        // erases modules that error correction must restore.
        g.fillRect(image.getWidth() / 2 - 6, image.getHeight() / 2 - 6, 12, 12);
        // Disposing the graphics before the scan ensures the patch is drawn and its resources are
        // released.
        g.dispose();
        assertTexts(BarcodeScanner.Scan(image, BarcodeType.DataMatrix), "Hello DataMatrix 123");
    }
}
