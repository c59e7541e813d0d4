package app.barcode;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The check and code set rules of the 1D readers, on the raw values their link methods collect. */
class LinearRulesTest {

    /** The values as the reading that getPair builds: one char a value. */
    static String reading(int... values) {
        String str = "";
        for (int v : values)
            str += (char) v;
        return str;
    }

    /** Appends the Code 128 check character to the start and data values. */
    static String code128(int... values) {
        int sum = values[0];
        for (int i = 1; i < values.length; i++)
            sum += i * values[i];
        return reading(values) + (char) (sum % 103);
    }

    @Test
    void code128ChecksAndSwitchesSets() {
        ThresholdStep step = new ThresholdStep();
        // start B "Ab", shift to A for a tab (73), code C "1234", code A "Z" (set A's 100 is code B), then set B's FNC4 before 'A'
        assertEquals("Ab\t1234Z\u00c1", step.lookup(code128(104, 33, 66, 98, 73, 99, 12, 34, 101, 58, 100, 100, 33)));
        String valid = code128(105, 12, 34);
        assertEquals("1234", step.lookup(valid));
        assertNull(step.lookup(valid.substring(0, 3) + (char) (valid.charAt(3) + 1)), "a wrong check character");
    }

    @Test
    void interleaved2of5ChecksOnlyWhenAsked() {
        // 1234567890123 with its check digit 1
        String withCheck = reading(1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 1);
        String wrongCheck = reading(1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 2);
        assertEquals("12345678901231", new RingStep(true).lookup(withCheck));
        assertNull(new RingStep(true).lookup(wrongCheck));
        assertEquals("12345678901232", new RingStep(false).lookup(wrongCheck));
    }

    @Test
    void code93ChecksCAndKOnEveryRead() {
        // start, C O D E 9 3, C = 307 % 47 = 25, K = 407 % 47 = 31, stop; the engine's reader has no check flag
        InterleavedRowDecoder step = new InterleavedRowDecoder(false);
        assertEquals("CODE93", step.lookup(reading(47, 12, 24, 13, 14, 9, 3, 25, 31, 48)));
        assertNull(step.lookup(reading(47, 12, 24, 13, 14, 9, 4, 25, 31, 48)), "a changed data character");
        assertNull(step.lookup(reading(47, 48)), "no check characters");
    }

    @Test
    void codabarDropsItsStartAndStopLetters() {
        // A 4 0 1 5 6 B
        assertEquals("40156", new DotStep().lookup(reading(16, 4, 0, 1, 5, 6, 17)));
    }
}
