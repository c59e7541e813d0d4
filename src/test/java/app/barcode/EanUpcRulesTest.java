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

    @Test
    void ean8AndUpcAReadNoPartOfASymbol() {
        // start and 9 (1113112), then a digit too wide for its four modules (1531) whose seven
        // runs also fit the end pattern of 3: "93" would pass the check digit
        int[] runs = { 1, 1, 1, 3, 1, 1, 2, 1, 5, 3, 1, 1, 1, 1, 30, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        assertNull(read(new PatternReaderA(), runs));
        assertNull(read(new PatternReaderB(), runs));
        // a start of 0 (1113211) whose last bar the line's end cuts off is no start (the runs
        // after the line's closing 0 are left from an earlier line)
        int[] cut = { 10, 1, 1, 1, 3, 2, 1, 1, 0, 5, 5, 5 };
        assertEquals(Short.MAX_VALUE, new PatternReaderA().measure(0, 0, 8, cut, 90, 128));
        assertEquals(Short.MAX_VALUE, new PatternReaderB().measure(0, 0, 8, cut, 90, 128));
    }

    /** The text that the step reports for the runs of a traced pair, or null. */
    private static String read(ScanBase step, int[] runs) {
        TextLine edge = new TextLine(new LineSegment(0, 0, 0, 10), 0);
        step.link(0, runs, edge, edge);
        step.resolvePairs();
        return step.getPairs().isEmpty() ? null : step.getPairs().get(0).getText();
    }
}
