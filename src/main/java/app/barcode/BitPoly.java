/*
 * Stores a 104-bit unsigned integer as an array of 0/1 ints and does wide integer arithmetic on
 * it. Multiplication is built from shifted additions through addShifted, divide does long division
 * by a small int and returns the quotient and the remainder, and other methods read the low bits
 * back as an int or long. matchesCrc checks the value against an 11-bit CRC computed over the
 * value split into 13 bytes. No operation modifies its operands, and a carry out of bit 103 is
 * dropped, so arithmetic wraps modulo 2^104.
 */
package app.barcode;

// Fixed-width bit vector, bits[0] is the least significant bit.
public class BitPoly {

    private int[] bits;
    /**
     * 104 bits make 13 bytes; multiply and divide hardcode the same 104 in their loops.
     */
    private static int LENGTH = 16 + 88;

    public BitPoly(){
        this.bits = new int[LENGTH];
    }

    /**
     * Loads the low bits of an int. Because >> keeps the sign, a negative value sets every bit
     * from 31 up to 103, while a non-negative one leaves the upper bits zero.
     */
    public BitPoly(int bits){
        this.bits = new int[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            this.bits[i] = bits & 1;
            bits = bits >> 1;
        }
    }

    public BitPoly(BitPoly poly) {
        this.bits = new int[LENGTH];
        System.arraycopy(poly.bits, 0, this.bits, 0, LENGTH);
    }

    /**
     * Returns this plus poly shifted left by shift bits, as a ripple-carry add from bit 0. Bits
     * pushed past 103 and the final carry are lost. Each column sums to at most 1+1+1, so 2 or 3
     * sets the carry and %2 keeps the low bit.
     */
    public BitPoly addShifted(BitPoly poly, int shift){
        BitPoly product = new BitPoly();
        int carry = 0;
        for (int i = 0; i < LENGTH; i++) {
            int aux = i - shift;
            int bit = this.bits[i] + carry;
            if (aux >= 0)
                bit += poly.bits[aux];
            if (bit == 2 || bit == 3)
                carry = 1;
            else
                carry = 0;
            bit %= 2;
            product.bits[i] = bit;
        }
        return product;
    }

    /**
     * Schoolbook multiply: for each set bit i of this it adds poly shifted by i. For example, 3
     * times 5 adds 5 and 10 to give 15.
     */
    public BitPoly multiply(BitPoly poly) {
        BitPoly product = new BitPoly();
        for (int i = 0; i < 104; i++) {
            if (bits[i] != 0)
                product = product.addShifted(poly, i);
        }
        return product;
    }

    /**
     * Long division by poly, which must be positive: zero divides by zero, and a negative value
     * never ends the bit-count loop.
     */
    public BitPoly[] divide(int poly) {
        int i = 0;
        int shifts = poly;
        while (shifts != 0) {
            shifts >>= 1;
            i += 1;
        }
        // The window is one bit wider than poly, so a reduced window plus the next bit still fits
        // in it; for poly 5 (3 bits), length is 4.
        int length = i + 1;
        int mask = 1;
        BitPoly dividend = new BitPoly(this);
        BitPoly zero = new BitPoly();
        int decision = 0;
        BitPoly quotient = zero;
        BitPoly multiplier = new BitPoly(2);
        int stage = 104;
        // The window slides down one bit per pass, from bits 100..103 to bits 0..length-1. For 13
        // divided by 5: at stage 5 the window holds 6 and reduces to 1, leaving 3 in total; at
        // stage 4 the window holds 3, which is below 5, giving quotient 2 and remainder 3.
        while (stage >= length) {
            int register = 0;
            mask = 1;
            for (i = 0; i < length; i++) {
                if (dividend.bits[stage - (length - i)] != 0)
                    register += mask;
                mask <<= 1;
            }
            // Doubling the quotient before adding this window's digit builds it up one bit per
            // stage.
            quotient = quotient.multiply(multiplier);
            /*
            Subtract the divisor as often as it fits into the window: up to three times in the
            first window, which no earlier pass has reduced, and once at most after it
            */
            if (register >= poly) {
                decision = register % poly;
                quotient = quotient.addShifted(new BitPoly(register / poly), 0);
                register %= poly;
                // Writes the reduced window back into the dividend, so the next, lower window
                // continues from the remainder.
                for (i = 0; i < length; i++) {
                    if ((register & 1) != 0) {
                        dividend.bits[stage - (length - i)] = 1;
                    }
                    else {
                        dividend.bits[stage - (length - i)] = 0;
                    }
                    register >>= 1;
                }
            }
            else
                decision = register;
            stage -= 1;
        }
        // decision comes from the final window, bits 0..length-1, so it is the remainder of the
        // whole value.
        return new BitPoly[] { quotient, new BitPoly(decision) };
    }

    /**
     * Returns bits 0 to 3 as a value from 0 to 15.
     */
    public int readLowNibble(){
        int value = 0;
        int mask = 1;
        for (int i = 0; i < 4; i++) {
            if(this.bits[i]!=0)
                value+=mask;
            mask = mask << 1;
        }
        return value;
    }

    /**
     * Returns the low count bits. From bit 64 on the mask has shifted out to zero, so those bits
     * add nothing, and a count above 104 indexes past the array.
     */
    public long toLong(int bits){
        long value = 0;
        long mask = 1;
        for (int i = 0; i < bits; i++) {
            if(this.bits[i] != 0)
                value+=mask;
            mask = mask << 1;
        }
        return value;
    }

    /**
     * Splits the value into 13 bytes, most significant first. It then feeds them top bit first
     * through an 11-bit register preset to all ones, which is XORed with the polynomial constant
     * whenever the outgoing bit differs from the data bit, and compares the final register with
     * crc.
     */
    public boolean matchesCrc(int crc){
        int[] bytes = new int[13];
        int value;
        int mask;
        int stage = LENGTH;
        int index = 0;
        while (stage > 0) {
            value = 0; mask = 1;
            for (int i = 0; i < 8; i++) {
                if(this.bits[stage-8+i] != 0)
                    value+=mask;
                mask = mask << 1; //left-shift one.
            }
            bytes[index++] = value;
            stage = stage - 8;
        }

        //BitAlgorithm CRC
        int polynomial = 3893;
        int crcStage = 2047;
        // Shifted by 5, the first byte's bit 5 lands on the test bit 1024, and the six passes feed
        // only its low six bits, so 6 plus 12 times 8 gives 102 bits in all.
        value = (bytes[0] << 5);
        for (int i = 2; i < 8; i++) {
            if (((crcStage ^ value) & 1024) != 0) {
                crcStage <<= 1;
                crcStage ^= polynomial;
            }
            else
                crcStage <<= 1;
            // Keeps the register to 11 bits after each shift.
            crcStage &= 2047;
            value <<= 1;
        }

        for(int idx=1;idx<13;idx++){
            // Shifted by 3, bit 7 of each later byte lines up with bit 1024, so all eight bits go
            // in, top bit first.
            value = bytes[idx] << 3;
            for (int i = 0; i < 8; i++) {
                if (((crcStage ^ value) & 1024) != 0) {
                    crcStage <<= 1;
                    crcStage ^= polynomial;
                }
                else
                    crcStage <<= 1;
                crcStage &= 2047;
                value <<= 1;
            }
        }
        return (crcStage == crc);
    }
}
