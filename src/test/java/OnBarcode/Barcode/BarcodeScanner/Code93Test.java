package OnBarcode.Barcode.BarcodeScanner;

import static OnBarcode.Barcode.BarcodeScanner.LinearReadersTest.assertReads;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Code93;

class Code93Test {

    @Test
    void readsTheTextWithoutItsCheckCharacters() {
        assertReads(new Code93(), "CODE93 TEST", 2, BarcodeType.Code93, "CODE93 TEST");
    }

    @Test
    void readsFullAsciiThroughTheShifts() {
        assertReads(new Code93(), "Code93 test!", 2, BarcodeType.Code93, "Code93 test!");
    }
}
