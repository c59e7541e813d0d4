package app.barcode;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The arithmetic under the codewords: the Reed-Solomon decoders and Intelligent Mail's 104-bit division. */
class CodewordArithmeticTest {

    @Test
    void divisionTakesTheDivisorAsOftenAsItFitsTheFirstWindow() {
        // 2^104 - 1 = 10 * 2028240960365167042394725128601 + 5
        BitPoly[] quotientAndRemainder = new BitPoly(-1).divide(10);
        assertEquals(5, quotientAndRemainder[1].readLowNibble());
        assertEquals(0x9999999999999999L, quotientAndRemainder[0].toLong(64));
    }
}
