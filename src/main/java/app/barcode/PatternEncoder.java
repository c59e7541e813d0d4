/*
 * Recognises symbols made of nine element widths, three of them wide, and turns a run of them into
 * text. measure slides a nine-element window along a row of widths and reports each matching
 * window through addBlock. link checks that a whole run of symbols has even widths, matches each
 * symbol and hands the index sequence to getPair. Both rely on matchPattern, which reduces nine
 * widths to a narrow/wide digit string and looks it up in a table the constructor builds once.
 * lookup turns indices 0 to 43 into characters and, when the extended flag is set, decodeExtended
 * folds prefix pairs into single characters.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.Hashtable;

public class PatternEncoder extends ScanBase
{

    /**
     * Forty-four nine-digit entries, one digit per element in order, 1 for narrow and 2 for wide;
     * the array position is the value matchPattern returns.
     */
    private int[] patterns;
    /**
     * Reverse of patterns, filled by initTable, so a digit string maps to its index in one lookup.
     */
    private Hashtable<Integer, Integer> indexByPattern;
    /**
     * Symbol indices of the run link is working on; cleared and refilled on each attempt and
     * passed to getPair.
     */
    private ArrayList<Integer> sequence;
    private boolean checksum;
    /**
     * When true, lookup passes its text through decodeExtended.
     */
    private boolean extended;

    //constructor
    public PatternEncoder(boolean _checksum, boolean _extended)
    {
        this.patterns = new int[] {
                111221211, 211211112, 112211112, 212211111, 111221112, 211221111, 112221111,
                111211212, 211211211, 112211211, 211112112, 112112112, 212112111, 111122112,
                211122111, 112122111, 111112212, 211112211, 112112211, 111122211, 211111122,
                112111122, 212111121, 111121122, 211121121, 112121121, 111111222, 211111221,
                112111221, 111121221, 221111112, 122111112, 222111111, 121121112,
                221121111, 122121111, 121111212, 221111211, 122111211, 121121211,
                121212111, 121211121, 121112121, 111212121 };
        // Must run after patterns is assigned, since initTable reads it.
        this.initTable();
        this.sequence = new ArrayList<Integer>();
        this.checksum = _checksum;
        this.extended = _extended;
        this.threshold = 1;
    }

    private void initTable()
    {
        this.indexByPattern = new Hashtable<Integer, Integer>();
        for (int t = 0; t < this.patterns.length; t++)
        {
            this.indexByPattern.put(this.patterns[t], t);
        }
    }

    @Override
    public int decode(int length)
    {
        // A run of n symbols with one separating element between neighbours spans 10n - 1
        // elements, so 39 elements give 39 / 10 + 1 = 4 symbols; any other length, or one of 20 or
        // fewer, yields -1.
        if (length > 20 && length % 10 == 9)
        {
            return (length / 10) + 1;
        }
        return -1;
    }

    @Override
    public boolean isValid()
    {
        // Validity is just the checksum flag given to the constructor.
        return this.checksum;
    }

    @Override
    public double primaryScore()
    {
        return 0.0;
    }

    @Override
    public double secondaryScore()
    {
        return 0.0;
    }

    @Override
    public int measure(int y, int x, int w, int[] samples, int scale, int horizontal)
    {
        int alpha = 0;
        // A zero first width moves the start to index 3 instead of 1, skipping the zero and the
        // two elements after it.
        int zero = samples[0] == 0 ? 3 : 1;
        // length holds the total width of the current nine-element window and is updated
        // incrementally at the end of each pass.
        int length = samples[zero];
        for (int t = 1; t < 9; t++)
        {
            length += samples[zero + t];
        }
        // Smallest window width among matched symbols; stays 32767 when nothing matches.
        int beta = 32767;
        while (zero + 9 <= w)
        {
            // Start-side candidate: the window is at the first element or the element before it is
            // at least half the window width, and the element after it is under a third of that
            // width.
            if ((zero == 1 || length < samples[zero - 1] * 2) && samples[zero + 9] < length / 3)
            {
                alpha = this.matchPattern(samples, zero, true);
                if (alpha != -1)
                {
                    this.addBlock(y, x, samples, zero, 9, scale, alpha, true, horizontal);
                    beta = Math.min(length, beta);
                }
            }
            else if (samples[zero - 1] < length / 3 && (zero + 10 == w || length < samples[zero + 9] * 2))
            {
                // Reached when the element before is under a third of the window and the element
                // after is at least half of it, or the window ends one element before w; the block
                // is reported with false instead of true.
                alpha = this.matchPattern(samples, zero, true);
                if (alpha != -1)
                {
                    this.addBlock(y, x, samples, zero, 9, scale, alpha, false, horizontal);
                    beta = Math.min(length, beta);
                }
            }
            // Advance by two elements so windows keep the same parity; with zero at 1 the sum
            // drops samples 1 and 2, gains samples 10 and 11, and then covers 3 to 11.
            length -= (samples[zero] + samples[zero + 1]);
            zero += 2;
            length += (samples[zero + 7] + samples[zero + 8]);
        }
        return beta;
    }

    @Override
    public void link(int length, int[] samples, TextLine prev, TextLine next)
    {
        int expLength = this.decode(length);
        int sum = 0;
        for (int i = 0; i < length; i++)
        {
            sum += samples[i];
        }
        // avg is the width per symbol including one separator, since sum covers every element of
        // the run.
        int avg = sum / expLength;
        for (int i = 0; i < expLength; i++)
        {
            sum = 0;
            for (int t = 0; t < 9; t++)
            {
                sum += samples[i * 10 + t];
            }
            // Each symbol's nine widths must lie within a fifth of avg; with avg 100 a sum of 85
            // passes and 75 rejects the whole run.
            if (Math.abs(sum - avg) > avg / 5)
            {
                return;
            }
        }
        int x = this.matchPattern(samples, 0, false);
        if (x == -1)
        {
            return;
        }
        this.sequence.clear();
        this.sequence.add(x);
        // Symbols start every ten elements; the loop stops once nine or fewer elements remain from
        // i.
        int i = 10;
        while (length - i > 9)
        {
            x = this.matchPattern(samples, i, false);
            // Any other value ends the run without calling getPair.
            if ((x < 0 || x > 43) && x != 65535)
            {
                return;
            }
            this.sequence.add(x);
            i += 10;
        }
        x = this.matchPattern(samples, i, false);
        if (x == -1)
        {
            return;
        }
        this.sequence.add(x);
        // getPair is reached only when the last symbol ends exactly at the end of the run; for
        // length 39 that is after i has stepped to 30.
        if (length - i == 9)
            this.getPair(this.sequence, prev, next);
    }

    /**
     * Returns the table index of the nine widths at offset, or -1; allowNoise only relaxes a tie
     * among the widest odd-position elements in the second classification path.
     */
    private int matchPattern(int[] samples, int offset, boolean allowNoise)
    {
        int[] counts = new int[9];
        int summedWidth = 0;
        int min = 32767;
        int max = -1;
        for (int t = 0; t < 9; t++)
        {
            counts[t] = samples[offset + t];
            summedWidth += samples[offset + t];
            if (counts[t] < min)
                min = counts[t];
            if (counts[t] > max)
            {
                max = counts[t];
            }
        }
        // Reject any width above four ninths of the total or below a quarter of the mean; with a
        // total of 180 that means max over 80 or min under 5.
        if (max > 4 * summedWidth / 9)
        {
            return -1;
        }
        if (min < summedWidth / 9 / 4)
        {
            return -1;
        }
        // Find the smallest odd element
        int minOdd = Integer.MAX_VALUE;
        int minOddPos = -1;
        for (int i = 1; i < 9; i += 2)
        {
            if (counts[i] < minOdd)
            {
                minOddPos = i;
                minOdd = counts[i];
            }
        }
        // Check that every other odd element is larger than all even elements
        int i2;
        for (i2 = 1; i2 < 9; i2 += 2)
        {
            if (i2 == minOddPos)
                continue;
            int t = 0;
            // Walk the even positions; stopping before 9 means some even width is at least this
            // odd width.
            while (t < 9 && counts[t] < counts[i2])
            {
                t += 2;
            }
            if (t < 9)
            {
                break;
            }
        }
        // Either three odd positions are wide and every even one narrow, or one odd and two even
        // positions are wide.
        if (i2 < 9)
        {
            // Some other odd element is not larger than every even element: pick the wide elements by size
            int largest = -1;
            int largestPos = -1;
            // Despite its name, allEven records whether the current largest odd width is unique; a
            // later equal width clears it.
            boolean allEven = false;
            for (int i3 = 1; i3 < 9; i3 += 2)
            {
                if (counts[i3] > largest)
                {
                    largest = counts[i3];
                    largestPos = i3;
                    allEven = true;
                }
                else if (counts[i3] == largest)
                {
                    allEven = false;
                }
            }
            // A tie for the widest odd element is tolerated only when allowNoise is set, and then
            // the first tied position is used.
            if (!allEven && !allowNoise)
            {
                return -1;
            }
            int largestPosOdd = -1;
            largest = -1;
            // Despite the name, largestPosOdd takes the widest even position, ties going to the
            // first; it is then set to -1 so the next scan finds the second widest.
            for (int k = 0; k < 9; k += 2)
            {
                if (counts[k] <= largest)
                    continue;
                largest = counts[k];
                largestPosOdd = k;
            }
            counts[largestPosOdd] = -1;
            largest = -1;
            int largestPosEven = -1;
            allEven = false;
            for (int k = 0; k < 9; k += 2)
            {
                if (counts[k] > largest)
                {
                    largest = counts[k];
                    largestPosEven = k;
                    allEven = true;
                    continue;
                }
                if (counts[k] != largest)
                    continue;
                allEven = false;
            }
            // The second widest even width must be unique whatever allowNoise says.
            if (!allEven)
            {
                return -1;
            }
            // Rewrite counts as digits: all narrow, then the chosen odd position and two even
            // positions wide.
            for (int k = 0; k < 9; ++k)
            {
                counts[k] = 1;
            }
            counts[largestPos] = 2;
            counts[largestPosEven] = 2;
            counts[largestPosOdd] = 2;
        }
        else
        {
            // Every other odd element is wide; the smallest odd element is narrow
            for (int j = 0; j < 9; j += 2)
            {
                counts[j] = 1;
            }
            // Another odd element equal to the smallest leaves the narrow one ambiguous, so the
            // match fails.
            for (int g = 1; g < 9; g += 2)
            {
                if (g == minOddPos)
                {
                    counts[g] = 1;
                }
                else if (counts[g] == minOdd)
                    return -1;
                else
                    counts[g] = 2;
            }
        }
        int result = 0;
        for (int l = 0; l < 9; l++)
        {
            // Digits are packed in element order, so widths classified as 1,1,1,2,2,1,2,1,1 give
            // 111221211, the table's index 0.
            result = result * 10 + counts[l];
        }
        if (this.indexByPattern.containsKey(result))
        {
            return this.indexByPattern.get(result);
        }
        return -1;
    }

    @Override
    public String lookup(String _code)
    {
        String _result = "";
        for (int i = 0; i < _code.length(); ++i)
        {
            char val = _code.charAt(i);
            // Each char holds a symbol index: 0 to 9 become digits, 10 to 35 letters A to Z, 36 to
            // 43 the listed punctuation; larger values are dropped.
            if (val < 10)
                _result += (char)('0' + val);
            else if (val < 36)
                _result += (char)('A' + val - 10);
            else if (val == 36)
                _result += "-";
            else if (val == 37)
                _result += ".";
            else if (val == 38)
                _result += " ";
            else if (val == 39)
                _result += "*";
            else if (val == 40)
                _result += "$";
            else if (val == 41)
                _result += "/";
            else if (val == 42)
                _result += "+";
            else if (val == 43)
                _result += "%";
        }
        return this.extended ? decodeExtended(_result) : _result;
    }

    /**
     * Reads the text as pairs whose first character is $, %, / or +, shifting the second into
     * another character; any other character must be A to Z, 0 to 9, space, '-' or '.', else the
     * result is null.
     */
    String decodeExtended(String _code)
    {
        String _result = "";
        int length = _code.length();
        int i = 0;
        // c holds a pending prefix, with a space meaning none.
        char c = ' ';
        while (i < length)
        {
            char outputChar = _code.charAt(i);
            if (c == ' ')
            {
                if (outputChar == '$' || outputChar == '%' || outputChar == '+' || outputChar == '/')
                {
                    c = outputChar;
                }
                else if ((outputChar < 'A' || outputChar > 'Z')
                        && (outputChar < '0' || outputChar > '9')
                        && outputChar != 32 && outputChar != 45 && outputChar != 46)
                {
                    return null;
                }
                else
                    _result += outputChar;
            }
            else
            {
                // $A gives 'A' - 64 = 1, /A gives 33 and +A gives 97; under %, letters outside the
                // listed ranges add nothing.
                if (c == '$')
                    _result += (char)(outputChar - 64);
                else if (c == '%')
                {
                    if (outputChar >= 'A' && outputChar <= 'E')
                        _result += (char)(outputChar - 38);
                    else if (outputChar >= 'F' && outputChar <= 'J')
                        _result += (char)(outputChar - 11);
                    else if (outputChar >= 'K' && outputChar <= 'O')
                        _result += (char)(outputChar + 16);
                    else if (outputChar >= 'P' && outputChar <= 'T')
                        _result += (char)(outputChar + 43);
                    else if (outputChar == 'U')
                        _result += (char)0;
                    else if (outputChar == 'V')
                        _result += (char)64;
                    else if (outputChar == 'W')
                        _result += (char)96;
                    else if (outputChar >= 'X' && outputChar <= 'Z')
                        _result += (char)127;
                }
                else if (c == '/')
                    _result += (char)(outputChar - 32);
                else if (c != '+')
                {
                    return null;
                }
                else
                    _result += ((char)(outputChar + 32));
                // The prefix is consumed whether or not a character was added; a prefix left at
                // the end of the text is dropped.
                c = ' ';
            }
            i++;
        }
        return _result;
    }
}
