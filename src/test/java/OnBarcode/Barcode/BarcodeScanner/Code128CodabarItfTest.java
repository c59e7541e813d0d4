/*
 * Reads Code 128, Codabar, Interleaved 2 of 5 and ITF-14 symbols drawn with Okapi, mostly through
 * LinearReadersTest.assertReads, whose last argument is the text expected back. One test checks
 * that a turn of a few degrees yields a single result.
 */
package OnBarcode.Barcode.BarcodeScanner;

import static OnBarcode.Barcode.BarcodeScanner.LinearReadersTest.assertReads;
import static OnBarcode.Barcode.BarcodeScanner.Symbols.*;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Codabar;
import uk.org.okapibarcode.backend.Code128;
import uk.org.okapibarcode.backend.Code2Of5;

class Code128CodabarItfTest {

    @Test
    void code128() throws Exception {
        assertReads(new Code128(), "Code128-Test", 2, BarcodeType.Code128, "Code128-Test");
        // All digits, so the text can be packed two digits to a symbol character.
        assertReads(new Code128(), "12345678901234", 2, BarcodeType.Code128, "12345678901234");
        // a null type means Code 128
        assertTexts(BarcodeScanner.Scan(write("png", draw(new Code128(), "Code128-Test", 2)), null), "Code128-Test");
    }

    @Test
    void codabar() {
        // The start and stop characters A and B are not part of the text read back.
        assertReads(new Codabar(), "A40156B", 2, BarcodeType.Codabar, "40156");
    }

    @Test
    void interleaved2of5() {
        Code2Of5 interleaved = new Code2Of5();
        interleaved.setMode(Code2Of5.ToFMode.INTERLEAVED);
        assertReads(interleaved, "12345678", 2, BarcodeType.Interleaved2of5, "12345678");
        Code2Of5 itf14 = new Code2Of5();
        itf14.setMode(Code2Of5.ToFMode.ITF14);
        // ITF-14 gets thirteen digits and the check digit 1 is read back with them: odd places
        // (1+3+5+7+9+1+3)×3=87 plus even places 2+4+6+8+0+2=22 makes 109, and 1 makes 110.
        assertReads(itf14, "1234567890123", 2, BarcodeType.ITF14, "12345678901231");
    }

    @Test
    void interleaved2of5TurnedAFewDegreesGivesOneResult() {
        Code2Of5 interleaved = new Code2Of5();
        interleaved.setMode(Code2Of5.ToFMode.INTERLEAVED);
        // Turned five degrees with bilinear smoothing; several scan lines cross the symbol, yet
        // exactly one result must come back.
        BufferedImage image = rotate(draw(interleaved, "12345678", 2, 12), 5, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        assertTexts(BarcodeScanner.Scan(image, BarcodeType.Interleaved2of5), "12345678");
    }
}
