/*
 * Draws one symbol of each of six symbologies with Okapi, stacks them into one image and checks
 * that a scan for all types finds every one of them, both from the image in memory and from a PNG
 * written from it.
 */
package OnBarcode.Barcode.BarcodeScanner;

import static OnBarcode.Barcode.BarcodeScanner.Symbols.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code128;
import uk.org.okapibarcode.backend.Code3Of9;
import uk.org.okapibarcode.backend.DataMatrix;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.Pdf417;
import uk.org.okapibarcode.backend.QrCode;

class AllTypesTest {

    @Test
    void readsEverySymbologyInOneImage() throws Exception {
        BufferedImage image = stack(draw(new Code128(), "ALL-128", 3), draw(new Ean(Ean.Mode.EAN13), "590123412345", 3),
                draw(new QrCode(), "ALL QR", 3), draw(new DataMatrix(), "ALL DM", 3), draw(new Pdf417(), "ALL PDF", 3),
                draw(new Code3Of9(), "ALL39", 3));
        // The EAN-13 input has twelve digits and the expected value adds its check digit 7: odd
        // places 5+0+2+4+2+4=17, even places (9+1+3+1+3+5)×3=66, and 17+66=83, so 7 makes 90.
        List<String> expected = tails("ALL-128", "5901234123457", "ALL QR", "ALL DM", "ALL PDF", "ALL39");
        // containsAll lets the scan return more than these six, and both sides go through tails so
        // they compare alike.
        for (String[] texts : new String[][] { BarcodeScanner.Scan(image, BarcodeType.All), BarcodeScanner.Scan(write("png", image), BarcodeType.All) })
            assertTrue(tails(texts).containsAll(expected), Arrays.toString(texts));
    }
}
