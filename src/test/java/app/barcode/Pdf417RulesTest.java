package app.barcode;

import static app.barcode.LinearRulesTest.reading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Compaction rules of Pdf417Decoder.lookup, on data codewords. */
class Pdf417RulesTest {

    @Test
    void decodesTheCompactionModes() {
        Pdf417Decoder decoder = new Pdf417Decoder();
        // text: A, latch to lower case, b, a trailing pad; then punctuation shift and mixed latch
        assertEquals("Ab", decoder.lookup(reading(0 * 30 + 27, 1 * 30 + 29)));
        assertEquals("A;1", decoder.lookup(reading(0 * 30 + 29, 0 * 30 + 28, 1 * 30 + 29)));
        // "ABCDEF" is 0x414243444546 = 109 * 900^4 + 326 * 900^3 + 368 * 900^2 + 127 * 900 + 330;
        // 924: all in groups of six; 901: a last group of five codewords is five single bytes
        assertEquals("ABCDEF", decoder.lookup(reading(924, 109, 326, 368, 127, 330)));
        assertEquals("ABCDEFGHIJK", decoder.lookup(reading(901, 109, 326, 368, 127, 330, 71, 72, 73, 74, 75)));
        assertEquals("GH", decoder.lookup(reading(901, 71, 72)));
        // numeric: 1 followed by the digits, in base 900
        assertEquals("123", decoder.lookup(reading(902, 1, 223)));
    }

    @Test
    void givesNoTextWhenTheErrorCorrectionDisagrees() {
        // "Angle test 42" at level 2 as the generator draws it: the length descriptor, the data and
        // a pad, then the eight error correction codewords
        Integer[] symbol = { 10, 27, 396, 334, 799, 138, 596, 844, 89, 900, 402, 532, 466, 821, 663, 365, 884, 706 };
        assertEquals("Angle test 42", read(symbol));
        symbol[4] = 798;
        assertNull(read(symbol));
    }

    /** The text that Pdf417Decoder reports for the codewords of a symbol, or null. */
    private static String read(Integer[] codewords) {
        Pdf417Decoder decoder = new Pdf417Decoder();
        TextLine edge = new TextLine(new LineSegment(0, 0, 0, 10), 0);
        decoder.read(new ArrayList<Integer>(Arrays.asList(codewords)), 8, edge, edge);
        decoder.resolvePairs();
        return decoder.getPairs().isEmpty() ? null : decoder.getPairs().get(0).getText();
    }
}
