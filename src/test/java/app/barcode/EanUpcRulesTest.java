package app.barcode;

import static app.barcode.LinearRulesTest.reading;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Parity and check digit rules of the EAN-13 and UPC-E readers, on the values link collects (G digits + 40). */
class EanUpcRulesTest {

    @Test
    void ean13TakesItsFirstDigitFromTheParityAndChecksTheLast() {
        LineStep step = new LineStep();
        // 5 901234 123457: the left digits go L G G L L G
        assertEquals("5901234123457", step.lookup(reading(9, 40, 41, 2, 3, 44, 1, 2, 3, 4, 5, 7)));
        // all L: a UPC-A number with a leading 0
        assertEquals("0036000291452", step.lookup(reading(0, 3, 6, 0, 0, 0, 2, 9, 1, 4, 5, 2)));
        assertNull(step.lookup(reading(9, 40, 41, 2, 3, 44, 1, 2, 3, 4, 5, 8)), "wrong check digit");
        assertNull(step.lookup(reading(9, 40, 1, 2, 3, 44, 1, 2, 3, 4, 5, 7)), "no leading digit has this parity");
    }

    @Test
    void upcETakesNumberSystemAndCheckFromTheParity() {
        FinderStep step = new FinderStep();
        // 0 123456 5: E O O E E O in number system 0
        assertEquals("01234565", step.lookup(reading(41, 2, 3, 44, 45, 6)));
        // number system 1 inverts the pattern: 1 123456 2 is O O E E O E
        assertEquals("11234562", step.lookup(reading(1, 2, 43, 44, 5, 46)));
        // the pattern says check 5, but 0 123453 expands to 01230000045, whose check is 1
        assertNull(step.lookup(reading(41, 2, 3, 44, 45, 3)));
    }
}
