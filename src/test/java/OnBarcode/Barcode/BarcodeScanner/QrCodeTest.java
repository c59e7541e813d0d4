/*
 * Draws QR codes at chosen error correction levels and checks the scanner on them. The cases cover
 * upright and turned reads, the reported rotation and corners, larger versions, a twelve-degree
 * turn, a page of many symbols, and symbols partly painted white. qr returns a generator with its
 * preferred level set, and Symbols.draw sets the content and renders it with a 20-module quiet
 * zone unless given another.
 */
package OnBarcode.Barcode.BarcodeScanner;

import static OnBarcode.Barcode.BarcodeScanner.LinearReadersTest.assertReads;
import static OnBarcode.Barcode.BarcodeScanner.Symbols.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.QrCode;

class QrCodeTest {

    static QrCode qr(QrCode.EccLevel level) {
        QrCode symbol = new QrCode();
        symbol.setPreferredEccLevel(level);
        return symbol;
    }

    @Test
    void readsVersion1WithItsCorners() {
        assertReads(qr(QrCode.EccLevel.L), "Hello QR", 3, BarcodeType.QRCode, "Hello QR");
        // A quarter clockwise turn must give a single detail with rotation 90.
        BufferedImage image = turn(draw(qr(QrCode.EccLevel.L), "Hello QR", 3), 1);
        BarcodeDetail[] details = BarcodeScanner.ScanInDetails(image, BarcodeType.QRCode);
        assertEquals(1, details.length);
        assertEquals(90, details[0].getRotation());
        BarcodeScannerTest.assertCornersAround(image, details[0]);
    }

    @Test
    void readsEachModeAndLargerVersions() {
        // The first input is a run of digits at level H. The second uses only upper case letters,
        // digits and a few punctuation marks, at level M.
        assertReads(qr(QrCode.EccLevel.H), "0123456789012345678901234567890123", 3, BarcodeType.QRCode, "0123456789012345678901234567890123");
        assertReads(qr(QrCode.EccLevel.M), "HTTP://EXAMPLE.ORG/ABC-123 $%*+", 3, BarcodeType.QRCode, "HTTP://EXAMPLE.ORG/ABC-123 $%*+");
        // about 130 bytes at level Q: version 9, with version blocks and six alignment patterns
        String text = "QR Code text of about one hundred and thirty bytes, long enough to need version blocks; "
                + "it goes on a little longer: 0123456789.";
        assertReads(qr(QrCode.EccLevel.Q), text, 3, BarcodeType.QRCode, text);
    }

    @Test
    void readsASymbolTurnedTwelveDegrees() {
        // a window across the top of the bottom-left finder and the module beside it fits the
        // finder's ratios too, but not the width of the finder's own windows
        BufferedImage image = rotate(draw(new QrCode(), "Angle test 42", 4, 12), 12, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        assertTexts(BarcodeScanner.Scan(image, BarcodeType.QRCode), "Angle test 42");
    }

    @Test
    void readsMoreThan64FinderPatterns() {
        // 22 symbols have 66 finder patterns, so the triples are pruned by Candidate.isClearOfOthers
        BufferedImage[] symbols = new BufferedImage[22];
        for (int i = 0; i < symbols.length; i++)
            symbols[i] = draw(qr(QrCode.EccLevel.M), "QR number " + i, 2);
        // stack puts the 22 images one under another, each at 2 pixels a module. Only the count of
        // results is checked, and a null result counts as none.
        String[] texts = BarcodeScanner.Scan(stack(symbols), BarcodeType.QRCode);
        assertEquals(22, texts == null ? 0 : texts.length);
    }

    @Test
    void readsASymbolWhoseAlignmentPatternIsBlotted() {
        // version 2 (25 modules): white over the 7 x 7 modules around the alignment centre at 18
        BufferedImage image = draw(qr(QrCode.EccLevel.H), "HELLO QR 1234", 3);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        // With the 20-module quiet zone, module 15 starts at pixel (20 + 15) * 3 = 105, and 7
        // modules span 21 pixels. The blot therefore covers modules 15 to 21 on both axes, centred
        // on 18.
        g.fillRect((20 + 15) * 3, (20 + 15) * 3, 7 * 3, 7 * 3);
        g.dispose();
        assertTexts(BarcodeScanner.Scan(image, BarcodeType.QRCode), "HELLO QR 1234");
    }

    @Test
    void correctsABlot() {
        BufferedImage image = draw(qr(QrCode.EccLevel.M), "Hello QR code with a blot over it", 3);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        // This paints a 12 by 12 pixel white square at the image centre, which is 4 by 4 modules
        // at scale 3. The level M error correction must still recover the full text.
        g.fillRect(image.getWidth() / 2 - 6, image.getHeight() / 2 - 6, 12, 12);
        g.dispose();
        assertTexts(BarcodeScanner.Scan(image, BarcodeType.QRCode), "Hello QR code with a blot over it");
    }
}
