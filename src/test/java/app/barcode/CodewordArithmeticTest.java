package app.barcode;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The arithmetic under the codewords: the Reed-Solomon decoders and Intelligent Mail's 104-bit division. */
class CodewordArithmeticTest {

    @Test
    void dataMatrixCorrectsErrorsWhoseLocatorHasAZeroCoefficient() {
        // a 14x14 block (8 data and 10 check codewords) of zeros; in the field of 301
        // alpha^1 + alpha^16 = alpha^17, so errors at locations 1, 16 and 17 zero the x term
        int[] block = new int[18];
        block[18 - 1] = 7;
        block[18 - 16] = 9;
        block[18 - 17] = 11;
        assertEquals(3, new ReedSolomonDecoder(true).decodeBlock(block, 2));
        assertArrayEquals(new int[18], block);
    }

    @Test
    void australiaPostCorrectionSolvesEveryErrorCount() {
        // in GF(64) alpha^1 + alpha^2 = alpha^7: errors at locations 1, 2 and 7 zero the x term
        int[] block = new int[10];
        block[10 - 1] = 5;
        block[10 - 2] = 6;
        block[10 - 7] = 7;
        assertEquals(3, new ReedSolomonDecoder2().decode(block, 4, 6));
        assertArrayEquals(new int[10], block);
        // four errors: a row of the system holds four unknowns and the right-hand side
        block = new int[12];
        block[11] = 5;
        block[10] = 6;
        block[8] = 7;
        block[5] = 9;
        assertEquals(4, new ReedSolomonDecoder2().decode(block, 4, 8));
        assertArrayEquals(new int[12], block);
    }

    @Test
    void divisionTakesTheDivisorAsOftenAsItFitsTheFirstWindow() {
        // 2^104 - 1 = 10 * 2028240960365167042394725128601 + 5
        BitPoly[] quotientAndRemainder = new BitPoly(-1).divide(10);
        assertEquals(5, quotientAndRemainder[1].readLowNibble());
        assertEquals(0x9999999999999999L, quotientAndRemainder[0].toLong(64));
    }
}
