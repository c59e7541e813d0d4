package app.barcode;

import static app.barcode.LinearRulesTest.reading;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
