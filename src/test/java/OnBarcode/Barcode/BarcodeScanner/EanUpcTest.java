/*
 * Draws EAN-13, UPC-E and UPC-A symbols and checks, through LinearReadersTest.assertReads, that
 * each reads back upright and turned a quarter, with the generator's check digit included.
 */
package OnBarcode.Barcode.BarcodeScanner;

import static OnBarcode.Barcode.BarcodeScanner.LinearReadersTest.assertReads;

import org.junit.jupiter.api.Test;

import uk.org.okapibarcode.backend.Ean;
import uk.org.okapibarcode.backend.Upc;

class EanUpcTest {

    @Test
    void ean13() {
        assertReads(new Ean(Ean.Mode.EAN13), "590123412345", 2, BarcodeType.EAN13, "5901234123457");
        assertReads(new Ean(Ean.Mode.EAN13), "978316148410", 2, BarcodeType.ISBN, "9783161484100");
    }

    @Test
    void upcE() {
        assertReads(new Upc(Upc.Mode.UPCE), "0123456", 2, BarcodeType.UPCE, "01234565");
    }

    @Test
    void addOnsFollowTheText() {
        // Add-on digits follow the main number and its check digit with no separator:
        // 590123412345, then check 7, then 12.
        assertReads(new Ean(Ean.Mode.EAN13), "590123412345+12", 2, BarcodeType.EAN13, "590123412345712");
        assertReads(new Upc(Upc.Mode.UPCA), "03600029145+52495", 2, BarcodeType.UPCA, "03600029145252495");
    }
}
