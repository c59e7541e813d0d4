/*
 * Reads Code 93 drawings with Okapi. The text must come back without its check characters, both
 * when asked for Code 93 and among all types, and full-ASCII text must come through the shift
 * characters.
 */
package OnBarcode.Barcode.BarcodeScanner;

import static OnBarcode.Barcode.BarcodeScanner.LinearReadersTest.assertReads;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code93;

class Code93Test {

    @Test
    void readsTheTextWithoutItsCheckCharacters() {
        assertReads(new Code93(), "CODE93 TEST", 2, BarcodeType.Code93, "CODE93 TEST");
        String[] all = BarcodeScanner.Scan(Symbols.draw(new Code93(), "CODE93 TEST", 2), BarcodeType.All);
        // With All, the comparison goes through tails.
        assertTrue(Symbols.tails(all).contains("ODE93 TEST"), Arrays.toString(all));
    }

    @Test
    void readsFullAsciiThroughTheShifts() {
        assertReads(new Code93(), "Code93 test!", 2, BarcodeType.Code93, "Code93 test!");
    }
}
