/*
 * Renders 1D and postal symbols with the okapibarcode generator, scans each upright and turned a
 * quarter clockwise, and compares the texts through Symbols.assertTexts, which skips each text's
 * first character. The EAN, UPC, PDF417 and QR tests import assertReads as their shared check. The
 * Australia Post case loops on its own because its text is matched against a pattern.
 */
package OnBarcode.Barcode.BarcodeScanner;

import static OnBarcode.Barcode.BarcodeScanner.Symbols.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.AustraliaPost;
import uk.org.okapibarcode.backend.Code3Of9;
import uk.org.okapibarcode.backend.Code3Of9Extended;
import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.Postnet;
import uk.org.okapibarcode.backend.RoyalMail4State;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.backend.Upc;
import uk.org.okapibarcode.backend.UspsOneCode;

/** The 1D and postal readers, each on its symbol upright and turned a quarter. */
class LinearReadersTest {

    /** Reads the symbol upright and turned 90 degrees; the texts are compared from the second character on. */
    static void assertReads(Symbol symbol, String content, int scale, BarcodeType type, String expected) {
        // One drawing serves both passes: quarter 0 leaves it upright, and quarter 1 builds a new
        // image turned clockwise with its width and height swapped.
        BufferedImage image = draw(symbol, content, scale);
        for (int quarter = 0; quarter < 2; quarter++)
            assertTexts(BarcodeScanner.Scan(turn(image, quarter), type), expected);
    }

    @Test
    void code39() {
        assertReads(new Code3Of9(), "HELLO-123", 2, BarcodeType.Code39, "HELLO-123");
        assertReads(new Code3Of9Extended(), "Hello, world", 2, BarcodeType.Code39Extension, "Hello, world");
    }

    @Test
    void ean8AndUpcA() {
        // The generator adds the check digit, so 1234567 is expected back as 12345670.
        assertReads(new Ean(Ean.Mode.EAN8), "1234567", 2, BarcodeType.EAN8, "12345670");
        assertReads(new Upc(Upc.Mode.UPCA), "03600029145", 2, BarcodeType.UPCA, "036000291452");
    }

    @Test
    void postnetAndPlanet() {
        assertReads(new Postnet(), "12345", 2, BarcodeType.Postnet, "12345");
        assertReads(new Postnet(Postnet.Mode.PLANET), "12345678901", 2, BarcodeType.Planet, "12345678901");
    }

    @Test
    void fourStateCodes() {
        assertReads(new RoyalMail4State(), "SN34RD1A", 2, BarcodeType.RM4SCC, "SN34RD1A");
        // The hyphen in the content is absent from the read text, and this symbol is drawn at 3
        // pixels a module.
        assertReads(new UspsOneCode(), "01234567094987654321-01234567891", 3, BarcodeType.IntelligentMail,
                "0123456709498765432101234567891");
        BufferedImage image = draw(new AustraliaPost(), "39987520", 2);
        for (int quarter = 0; quarter < 2; quarter++) {
            String[] texts = BarcodeScanner.Scan(turn(image, quarter), BarcodeType.AustraliaPost);
            // The leading \d stands for the first character, which assertTexts would also skip;
            // the next digit and the DPID must match, and eight more digits follow.
            assertEquals(1, texts.length, Arrays.toString(texts));
            // FCC 11 and the DPID, then the four check numbers
            assertTrue(texts[0].matches("\\d139987520\\d{8}"), texts[0]);
        }
    }
}
