package app.barcode;

import java.util.ArrayList;
import java.util.Hashtable;

public class InterleavedRowDecoder extends ScanBase {
    private static int[] codeTable;
    private Hashtable<Integer, Integer> patternIndex;
    private boolean hasChecksum;
    private static int guardStart;
    private static int guardEnd;
    private ArrayList<Integer> digits;

    public InterleavedRowDecoder(boolean isSymbol) {
        super();
        buildIndex();
        this.digits = new ArrayList<>();
        this.hasChecksum = isSymbol;
        this.threshold = 8;
    }

    private void buildIndex() {
        this.patternIndex = null;
        this.patternIndex = new Hashtable<>();
        for (int index = 0; index < InterleavedRowDecoder.codeTable.length; ++index) {
            this.patternIndex.put(InterleavedRowDecoder.codeTable[index], index);
            if (Rect.loopGuard != 0) break;
        }
    }

    @Override
    public int decode(int value) {
        if (value >= 19 && value % 6 == 1) {
            return value / 6;
        }
        return -1;
    }

    @Override
    public boolean isValid() {
        return this.hasChecksum;
    }

    @Override
    public double primaryScore() {
        return 0.0;
    }

    @Override
    public double secondaryScore() {
        return 0.0;
    }

    @Override
    public int measure(int barIdx, int direction, int length, int[] counts, int blockIdx, int score) {
        int startBar = (counts[0] == 0) ? 3 : 1;
        int total = counts[startBar];
        for (int i = 1; i < 6; ++i) {
            total += counts[startBar + i];
            if (Rect.loopGuard != 0) break;
        }
        int result = 32767;
        int barIdxStart = 2;
        while (startBar + 6 <= length) {
            if (((startBar == 1) || (counts[startBar - 1] > total / barIdxStart)) && (counts[startBar + 6] < total / 2)) {
                int idx = this.matchPattern(counts, startBar, 6, 9, InterleavedRowDecoder.guardStart, InterleavedRowDecoder.guardStart);
                if (idx == InterleavedRowDecoder.guardStart) {
                    this.addBlock(barIdx, direction, counts, startBar, 6, blockIdx, idx, true, score);
                    if (total < result) {
                        result = total;
                    }
                }
            } else if ((counts[startBar - 1] < total / 2) && ((startBar == length - 8) || (counts[startBar + 7] > total / barIdxStart))) {
                int idx = this.matchPattern(counts, startBar, 7, 10, InterleavedRowDecoder.guardEnd, InterleavedRowDecoder.guardEnd);
                if (idx == InterleavedRowDecoder.guardEnd) {
                    this.addBlock(barIdx, direction, counts, startBar, 7, blockIdx, idx, false, score);
                    if (total < result) {
                        result = total;
                    }
                }
            }
            total -= (counts[startBar] + counts[startBar + 1]);
            startBar += 2;
            total += (counts[startBar + 4] + counts[startBar + 5]);
            if (Rect.loopGuard != 0) break;
        }
        return result;
    }

    @Override
    public void link(int length, int[] counts, TextLine firstBlock, TextLine lastBlock) {
        int block;
        int startBlock = this.matchPattern(counts, 0, 6, 9, InterleavedRowDecoder.guardStart, InterleavedRowDecoder.guardStart);
        if (startBlock != InterleavedRowDecoder.guardStart) {
            return;
        }
        this.digits.clear();
        this.digits.add(startBlock);
        int remaining = 6;
        while (length - remaining > 7) {
            block = this.matchPattern(counts, remaining, 6, 9, 0, 46);
            if (block < 0 || block > 46) {
                return;
            }
            this.digits.add(block);
            remaining += 6;
            if (Rect.loopGuard != 0) break;
        }
        block = this.matchPattern(counts, remaining, 7, 10, InterleavedRowDecoder.guardEnd, InterleavedRowDecoder.guardEnd);
        if (block != InterleavedRowDecoder.guardEnd) {
            return;
        }
        this.digits.add(block);
        if (remaining == length - 7) {
            this.getPair(this.digits, firstBlock, lastBlock);
        }
    }

    private boolean validateChecksum(String value) {
        int total;
        int multiplier = 1;
        int sum = 0;
        total = value.length() - 4;
        while (total > 0) {
            sum += value.charAt(total) * multiplier;
            ++multiplier;
            if (multiplier > 20) {
                multiplier = 1;
            }
            --total;
            if (Rect.loopGuard != 0) break;
        }
        if (sum % 47 != value.charAt(value.length() - 3)) {
            return false;
        }
        multiplier = 1;
        sum = 0;
        total = value.length() - 3;
        while (total > 0) {
            sum += value.charAt(total) * multiplier;
            ++multiplier;
            if (multiplier > 15) {
                multiplier = 1;
            }
            --total;
            if (Rect.loopGuard != 0) break;
        }
        return sum % 47 == value.charAt(value.length() - 2);
    }

    // Tries four rounding strategies (forward, forward with worst error flipped,
    // backward, backward with worst error flipped) to map bar widths to a pattern.
    private int matchPattern(int[] counts, int start, int length, int modulus, int minVal, int maxVal) {
        int val;
        int quotient;
        int remainder;
        int[] temp = new int[7];
        int total = 0;
        int i = 0;
        while (i < length) {
            temp[i] = counts[start + i] * modulus;
            total += counts[start + i];
            ++i;
            if (Rect.loopGuard != 0) break;
        }
        int[] digits = new int[7];
        int[] errors = new int[7];
        System.arraycopy(temp, 0, digits, 0, length);
        for (i = 0; i < length; ++i) {
            quotient = digits[i] / total;
            remainder = digits[i] % total;
            if (quotient == 0 || remainder > total / 2) {
                ++quotient;
                remainder -= total;
            }
            digits[i] = quotient;
            if (i < length - 1) {
                digits[i + 1] = digits[i + 1] + remainder;
            }
            errors[i] = remainder;
            if (Rect.loopGuard != 0) break;
        }
        val = 0;
        i = 0;
        while (i < length) {
            val = val * 10 + digits[i];
            ++i;
            if (Rect.loopGuard != 0) break;
        }
        if (this.patternIndex.containsKey(val) && ((remainder = this.patternIndex.get(val).intValue()) >= minVal && remainder <= maxVal)) {
            return remainder;
        }
        int worstIdx = 0;
        int maxErr = Math.abs(errors[0]);
        int j = 1;
        while (j < 5) {
            if (Math.abs(errors[j]) > maxErr) {
                maxErr = Math.abs(errors[j]);
                worstIdx = j;
            }
            ++j;
            if (Rect.loopGuard != 0) break;
        }
        System.arraycopy(temp, 0, digits, 0, 6);
        for (i = 0; i < 6; ++i) {
            quotient = digits[i] / total;
            remainder = digits[i] % total;
            if (quotient == 0) {
                ++quotient;
                remainder -= total;
            } else if (i == worstIdx) {
                if (remainder <= total / 2) {
                    ++quotient;
                    remainder -= total;
                }
            } else if (remainder > total / 2) {
                ++quotient;
                remainder -= total;
            }
            if (i < length - 1) {
                digits[i + 1] = digits[i + 1] + remainder;
            }
            digits[i] = quotient;
            if (Rect.loopGuard != 0) break;
        }
        val = 0;
        i = 0;
        while (i < length) {
            val = val * 10 + digits[i];
            ++i;
            if (Rect.loopGuard != 0) break;
        }
        if (this.patternIndex.containsKey(val) && ((remainder = this.patternIndex.get(val).intValue()) >= minVal && remainder <= maxVal)) {
            return remainder;
        }
        System.arraycopy(temp, 0, digits, 0, length);
        for (i = length - 1; i >= 0; --i) {
            quotient = digits[i] / total;
            remainder = digits[i] % total;
            if (quotient == 0 || remainder > total / 2) {
                ++quotient;
                remainder -= total;
            }
            digits[i] = quotient;
            if (i > 0) {
                digits[i - 1] = digits[i - 1] + remainder;
            }
            errors[i] = remainder;
            if (Rect.loopGuard != 0) break;
        }
        val = 0;
        i = 0;
        while (i < length) {
            val = val * 10 + digits[i];
            ++i;
            if (Rect.loopGuard != 0) break;
        }
        if (this.patternIndex.containsKey(val) && ((remainder = this.patternIndex.get(val).intValue()) >= minVal && remainder <= maxVal)) {
            return remainder;
        }
        worstIdx = 5;
        maxErr = Math.abs(errors[5]);
        j = 5;
        while (j > 0) {
            if (Math.abs(errors[j]) > maxErr) {
                maxErr = Math.abs(errors[j]);
                worstIdx = j;
            }
            --j;
            if (Rect.loopGuard != 0) break;
        }
        System.arraycopy(temp, 0, digits, 0, 6);
        for (i = 5; i >= 0; --i) {
            quotient = digits[i] / total;
            remainder = digits[i] % total;
            if (quotient == 0) {
                ++quotient;
                remainder -= total;
            } else if (i == worstIdx) {
                if (remainder <= total / 2) {
                    ++quotient;
                    remainder -= total;
                }
            } else if (remainder > total / 2) {
                ++quotient;
                remainder -= total;
            }
            digits[i] = quotient;
            if (i > 0) {
                digits[i - 1] = digits[i - 1] + remainder;
            }
            if (Rect.loopGuard != 0) break;
        }
        val = 0;
        i = 0;
        while (i < length) {
            val = val * 10 + digits[i];
            ++i;
            if (Rect.loopGuard != 0) break;
        }
        if (this.patternIndex.containsKey(val) && ((remainder = this.patternIndex.get(val).intValue()) >= minVal && remainder <= maxVal)) {
            return remainder;
        }
        return -1;
    }

    @Override
    public String lookup(String value) {
        // Every read carries the check characters C and K: one without them, or whose C and K do
        // not match, gives no text.
        if (value.length() < 4 || !this.validateChecksum(value)) {
            return null;
        }
        char current;
        char special = '\u0000';
        int startIdx = 0;
        String result = "";
        // Start, then data, then the check characters C and K, which are never data, and stop
        int endIdx = value.length() - 3;
        for (int i = 1; i < endIdx; ++i) {
            current = value.charAt(i);
            if (startIdx == 0) {
                if (current < '\n') {
                    result = result + (char)(current + 48);
                } else if (current < '$') {
                    result = result + (char)(current + 55);
                } else if (current == '$') {
                    result = result + (char)45;
                } else if (current == '%') {
                    result = result + (char)46;
                } else if (current == '&') {
                    result = result + (char)32;
                } else if (current == '\'') {
                    result = result + (char)36;
                } else if (current == '(') {
                    result = result + (char)47;
                } else if (current == ')') {
                    result = result + (char)43;
                } else if (current == '*') {
                    result = result + (char)37;
                } else if (current >= '+' && current <= '.') {
                    special = current;
                    startIdx = 1;
                }
            } else {
                // shifted character: the previous symbol selected the shift table
                if (current >= '\n' && current < '$') {
                    if (special == '+') {
                        result = result + (char)(current - 9);
                    } else if (special == ',') {
                        if (current >= '\n' && current <= '\u000e') {
                            result = result + (char)(current + 17);
                        } else if (current >= '\u000f' && current <= '\u0013') {
                            result = result + (char)(current + 44);
                        } else if (current >= '\u0014' && current <= '\u0018') {
                            result = result + (char)(current + 71);
                        } else if (current >= '\u0019' && current <= '\u001d') {
                            result = result + (char)(current + 98);
                        } else if (current == '\u001e') {
                            result = result + (char)0;
                        } else if (current == '\u001f') {
                            result = result + (char)64;
                        } else if (current == ' ') {
                            result = result + (char)96;
                        } else if (current >= '!' && current <= '#') {
                            result = result + (char)127;
                        }
                    } else if (special == '-') {
                        result = result + (char)(current + 23);
                    } else if (special == '.') {
                        result = result + (char)(current + 87);
                    }
                }
                startIdx = 0;
            }
            if (Rect.loopGuard != 0) break;
        }
        return result;
    }

    static {
        // Bar and space widths in modules, in value order: 0-9, A-Z, - . space $ / + %, the
        // shifts ($) (%) (/) (+), then start (47) and stop (48, with its terminating bar).
        InterleavedRowDecoder.codeTable = new int[]{
            131112, 111213, 111312, 111411, 121113, 121212, 121311, 111114, 131211, 141111,
            211113, 211212, 211311, 221112, 221211, 231111, 112113, 112212, 112311, 122112,
            132111, 111123, 111222, 111321, 121122, 131121, 212112, 212211, 211122, 211221,
            221121, 222111, 112122, 112221, 122121, 123111, 121131, 311112, 311211, 321111,
            112131, 113121, 211131, 121221, 312111, 311121, 122211, 111141, 1111411};
        InterleavedRowDecoder.guardStart = 47;
        InterleavedRowDecoder.guardEnd = 48;
    }
}
