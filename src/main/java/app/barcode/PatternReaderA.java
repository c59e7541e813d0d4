/*
 * Finds and decodes an eight-value symbol from arrays of run widths. measure slides a seven-run
 * window along a scan line two runs at a time. Each window that matches a start block (values
 * 10-19) or an end block (values 20-29) is reported through addBlock, and measure returns the
 * narrowest matching window width. link later walks one run array laid out as start block, three
 * four-run digits, a five-run separator, three more digits and an end block. It collects the eight
 * values in the shared digits list and hands them to getPair. lookup accepts a label only if its
 * check digit passes, then turns each raw value into a character.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.Hashtable;

public class PatternReaderA extends ValueSolver {
    /**
     * Five unit-width runs, stored as value 30, which link expects between the two digit halves.
     */
    private static long terminator = 11111L;
    private long[] patternsA = { 3211L, 2221L, 2122L, 1411L, 1132L, 1231L, 1114L, 1312L, 1213L, 3112L };
    /**
     * Each entry is the matching patternsA entry with three unit runs in front, giving seven-run
     * start blocks.
     */
    private long[] patternsB = { 1113211L, 1112221L, 1112122L, 1111411L, 1111132L, 1111231L, 1111114L, 1111312L, 1111213L, 1113112L };
    /**
     * Each entry is the matching patternsA entry followed by three unit runs, giving seven-run end
     * blocks.
     */
    private long[] patternsC = { 3211111L, 2221111L, 2122111L, 1411111L, 1132111L, 1231111L, 1114111L, 1312111L, 1213111L, 3112111L };
    /**
     * Shared across link calls and cleared at the start of each decode, so values from an earlier
     * symbol are not carried over.
     */
    private ArrayList<Integer> digits;

    public PatternReaderA(){
        buildTable();
        digits = new ArrayList<Integer>();
        threshold = 5;
    }

    // Maps each bar width pattern to its value: 0-9, 10-19, 20-29 and 30 for the separator.
    private void buildTable(){
        cache = new Hashtable<Long, Integer>();
        for (int i = 0; i < 10; i++)
            cache.put(patternsA[i], i);
        for (int i = 0; i < 10; i++)
            cache.put(patternsB[i], i + 10);
        for (int i = 0; i < 10; i++)
            cache.put(patternsC[i], i + 20);
        cache.put(terminator, 30);
    }

    @Override
    public int decode(int code) {
        if (code == '+')
            return 0x8;
        return -1;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public double primaryScore(){ return 6.7; }

    @Override
    public double secondaryScore(){ return 6.7; }

    @Override
    public int measure(int x, int y, int len, int[] seq, int dir, int fl) {
        int minL = Short.MAX_VALUE;
        // A leading zero-width run moves the first window to index 3; otherwise it starts at 1, so
        // seq[mbase - 1] is a valid index from the first pass.
        int mbase = seq[0] == 0 ? 3 : 1;
        int patternL = seq[mbase];
        for (int i = 1; i < 7; i++)
            patternL += seq[mbase + i];
        int maxd = 1;
        while (mbase + 7 < len) {
            // An outer run must be wider than 70% of the window to count as the gap beside a
            // block, e.g. patternL 20 gives thr 14.
            int thr = (patternL * 7) / 10;
            if ((mbase == 1 || thr < maxd * seq[mbase - 1]) && seq[mbase + 7] < thr) {
                int v = lookupValue(seq, mbase, 7, 10, 10, 19);
                if (v >= 0) {
                    addBlock(x, y, seq, mbase, 7, dir, v, true, fl);
                    if (patternL < minL)
                        minL = patternL;
                }
            } else if (seq[mbase - 1] < thr && (mbase == len - 8 || thr < maxd * seq[mbase + 7])) {
                // Reached only when the start test fails: an end block needs a narrow run before
                // it and a wide run after it, unless this is the last window (mbase == len - 8).
                int v = lookupValue(seq, mbase, 7, 10, 20, 29);
                if (v >= 0) {
                    addBlock(x, y, seq, mbase, 7, dir, v, false, fl);
                    if (patternL < minL)
                        minL = patternL;
                }
            }
            // Drops the two oldest widths and adds the two newest, so patternL stays the sum of
            // seq[mbase] through seq[mbase + 6] without re-adding all seven.
            patternL -= seq[mbase] + seq[mbase + 1];
            mbase += 2;
            patternL += seq[mbase + 5] + seq[mbase + 6];
        }
        // Still Short.MAX_VALUE when no window matched.
        return minL;
    }

    @Override
    public void link(int rid, int[] pts, TextLine pt1, TextLine pt2) {
        int first = lookupValue(pts, 0, 7, 10, 10, 19);
        if (first < 10 || first >= 20)
            return;
        digits.clear();
        digits.add(first - 10);
        // cpos is the index in pts of the next element, and step counts elements read after the
        // start block.
        int cpos = 7;
        int step = 1;
        while (true) {
            if (step > 0 && step < 4) {
                int v = lookupValue(pts, cpos, 4, 7, 0, 9);
                if (v < 0 || v >= 10)
                    return;
                digits.add(v);
                cpos += 4;
                step++;
                continue;
            }
            if (step == 4) {
                // middle separator
                if (lookupValue(pts, cpos, 5, 5, 30, 30) != 30)
                    return;
                cpos += 5;
                step = 5;
                continue;
            }
            // The loop exits at step 8, after three digits past the separator; digits sit at
            // indices 7, 11 and 15, the separator at 19, digits at 24, 28 and 32, and the end
            // block at 36.
            if (step <= 4 || step >= 8)
                break;
            int v = lookupValue(pts, cpos, 4, 7, 0, 9);
            // A bad digit on either side of the separator ends link with no output.
            if (v < 0 || v >= 10)
                return;
            digits.add(v);
            cpos += 4;
            step++;
        }
        // Only a valid end block passes the eight values to getPair; otherwise the call reports
        // nothing.
        int last = lookupValue(pts, cpos, 7, 10, 20, 29);
        if (last >= 20) {
            digits.add(last - 20);
            getPair(digits, pt1, pt2);
        }
    }

    // Weighted (3, 1) modulo 10 check digit test.
    private boolean luhnCheck(String lab) {
        int m = 0;
        // Example with values 1,2,3,4: 3*3 + 1*3 = 12 from this loop, plus 2 from the next, plus
        // the last value 4, gives 18, which fails; lab must not be empty, since charAt(length - 1)
        // is always read.
        for (int i = lab.length() - 2; i >= 0; i -= 2)
            m += (lab.charAt(i) % 10) * 3;
        for (int i = lab.length() - 3; i >= 0; i -= 2)
            m += lab.charAt(i) % 10;
        if ((m + lab.charAt(lab.length() - 1)) % 10 == 0)
            return true;
        return false;
    }

    @Override
    public String lookup(String lab) {
        String out = "";
        if (!luhnCheck(lab)) {
            return null;
        }
        for (int i = 0; i < lab.length(); i++) {
            // Raises each raw value 0-9 to its digit character, e.g. value 7 becomes '7'.
            out = out + (char)(lab.charAt(i) + '0');
        }
        return out;
    }
}
