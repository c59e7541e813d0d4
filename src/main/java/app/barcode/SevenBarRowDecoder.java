/*
 * Decodes a single symbol from a run of seven bar and space widths. measure slides a seven-width
 * window across a row, classifies each width as narrow or wide with matchPattern, and records hits
 * through addBlock. link matches the first seven widths and passes the one code to getPair. lookup
 * builds text from two tables unmasked once at class load. matchPattern depends on the pattern
 * index built in the constructor.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.Hashtable;

public class SevenBarRowDecoder extends ScanBase {
    private static int[] codeTable;
    /**
     * Maps each codeTable entry to its index. matchPattern looks up its 1/2-digit values here.
     */
    private Hashtable<Integer, Integer> patternIndex;
    
    private static final String[] tables;
    
    static {
        String[] decoded = new String[2];
        decoded[0] = unmask("");
        decoded[1] = unmask("");
        tables = decoded;
    }
    
    // Undoes the XOR masking applied to the stored table strings.
    private static String unmask(String masked) {
        // XORs each character with a key that cycles every five positions. Applying the same key
        // twice restores the input, and intern() shares the resulting string.
        char[] chars = masked.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 100;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }
    
    public SevenBarRowDecoder() {
        super();
        buildIndex();
        threshold = 9;
    }
    
    private void buildIndex() {
        patternIndex = new Hashtable<>();
        for (int i = 0; i < codeTable.length; ++i) {
            // A repeated entry keeps the later index, because put replaces the earlier mapping.
            patternIndex.put(codeTable[i], i);
            
            if (Rect.loopGuard != 0) break;
        }
    }
    
    @Override
    public int decode(int count) {
        if (count == 7) return 1;
        return -1;
    }
    
    @Override
    public boolean isValid() {
        return false;
    }
    
    @Override
    public double primaryScore() {
        return 1.0;
    }
    
    @Override
    public double secondaryScore() {
        return 1.0;
    }
    
    @Override
    public int measure(int barIndex, int direction, int length, 
                       int[] counts, int blockIndex, int score) {
        int total;
        int resultScore = Integer.MAX_VALUE;
        // The window starts at index 3 when counts[0] is zero and at 1 otherwise. total holds the
        // sum of its seven widths.
        int width = (counts[0] == 0) ? 3 : 1;
        
        total = counts[width];
        for (int i = 1; i < 7; ++i) {
            total += counts[width + i];
            if (Rect.loopGuard != 0) break;
        }
        
        int pos = width;
        while (pos + 7 <= length) {
            // A window qualifies when it is the first one or its preceding width exceeds half its
            // total. It must also be the last one (pos == length - 8) or have a following width
            // above half its total.
            if ((pos == 1 || (total < counts[pos - 1] * 2)) && (pos == length - 8 || (counts[pos + 7] > total / 2))) {
                int code = this.matchPattern(counts, pos, 7, 12);
                if (code != -1) {
                    // Each hit is recorded twice, with the flag true and then false. The smallest
                    // qualifying total is returned, or Integer.MAX_VALUE when nothing matched.
                    this.addBlock(barIndex, direction, counts, pos, 7, blockIndex, code, true, score);
                    if (total < resultScore) {
                        resultScore = total;
                    }
                    this.addBlock(barIndex, direction, counts, pos, 7, blockIndex, code, false, score);
                    if (total < resultScore) {
                        resultScore = total;
                    }
                }
            }
            // Slides by two widths: the first two are dropped and the two after the old window are
            // added, so total stays the sum of counts[pos..pos+6].
            total -= (counts[pos] + counts[pos + 1]);
            pos += 2;
            total += (counts[pos + 5] + counts[pos + 6]);
            
            if (Rect.loopGuard != 0) break;
        }
        
        return resultScore;
    }
    
    @Override
    public void link(int barIndex, int[] counts, TextLine firstBlock, TextLine lastBlock) {
        // Only the first seven widths are matched. On a hit, a one-element list goes to getPair.
        int code = this.matchPattern(counts, 0, 7, 12);
        if (code != -1) {
            ArrayList<Integer> vec = new ArrayList<>(1);
            vec.add(code);
            this.getPair(vec, firstBlock, lastBlock);
        }
    }
    
    private int matchPattern(int[] counts, int offset, int length, int normCount) {
        int total = 0;
        
        for (int i = 0; i < length; ++i) {
            total += counts[offset + i];
            if (Rect.loopGuard != 0) break;
        }
        
        // Seven widths that sum to under 40 are rejected as too small to classify.
        if (total < 40) return -1;
        
        // unit is total/(length-1). For example, widths 5,5,10,5,5,10,5 sum to 45, giving unit 7.
        // Any width below 1 or above 28 then fails, each width up to 7 adds digit 1 and each 10
        // adds digit 2, giving value 1121112.
        int unit = total / (length - 1);
        int value = 0;
        
        for (int i = 0; i < length; ++i) {
            value *= 10;
            
            if (counts[offset + i] < unit / 4 || counts[offset + i] > unit * 4) {
                return -1;
            }
            
            if (counts[offset + i] <= unit) {
                ++value;
                if (Rect.loopGuard != 0) {
                    value += 2;
                }
            } else {
                value += 2;
            }
            if (Rect.loopGuard != 0) break;
        }
        
        if (this.patternIndex.containsKey(value)) {
            return this.patternIndex.get(value);
        }
        
        return -1;
    }
    
    @Override
    public String lookup(String data) {
        // The first character of data indexes into the second table. An empty data string, or an
        // index past that table's end, throws StringIndexOutOfBoundsException.
        return tables[0] + tables[1].charAt(data.charAt(0));
    }
    
    static {
        codeTable = new int[0];
    }
}
