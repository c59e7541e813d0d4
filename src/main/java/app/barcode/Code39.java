/*
 * Recognizes Code 39 barcodes from sequences of bar and space run widths. Each character is nine
 * runs, bars at even offsets and spaces at odd, with one gap run between characters. measure
 * slides a nine-run window across a scan line to find start/stop characters bordered by a wide run
 * and hands them to addBlock. link then checks a whole row for even character widths, reads every
 * character between start and stop through matchPattern, and passes the index list to getPair.
 * lookup turns such an index string into text, verifying the modulo-43 check character when
 * checksum is set and applying decodeExtended when extended is set.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.Hashtable;

public class Code39 extends ScanBase {
    
    //  Patterns
    private static int startStopIndex = 39;
    /**
     * Each entry spells one character's nine elements left to right, 1 for narrow and 2 for wide,
     * starting with a bar; the array position is the value matchPattern returns, and lookup maps
     * 0-9 to digits, 10-35 to letters and the rest to symbols, with 39 (startStopIndex) as
     * start/stop.
     */
    private static int[] patterns = { 111221211,   //   0
				      211211112,   //   1
				      112211112,   //   2
				      212211111,   //   3
				      111221112,   //   4
				      211221111,   //   5
				      112221111,   //   6
				      111211212,   //   7
				      211211211,   //   8
				      112211211,   //   9
				      211112112,   //  10
				      112112112,   //  11
				      212112111,   //  12
				      111122112,   //  13
				      211122111,   //  14
				      112122111,   //  15
				      111112212,   //  16
				      211112211,   //  17
				      112112211,   //  18
				      111122211,   //  19
                                      211111122,   //  20
				      112111122,   //  21
				      212111121,   //  22
                                      111121122,   //  23
                                      211121121,   //  24
                                      112121121,   //  25
                                      111111222,   //  26
				      211111221,   //  27
				      112111221,   //  28
				      111121221,   //  29
				      221111112,   //  30
				      122111112,   //  31
				      222111111,   //  32
				      121121112,   //  33
				      221121111,   //  34
				      122121111,   //  35
				      121111212,   //  36
				      221111211,   //  37
				      122111211,   //  38
				      121121211,   //  39   start/stop
 				      121212111,   //  40   $
				      121211121,   //  41   /
				      121112121,   //  42   +
				      111212121  };//  43   %
    /**
     * Reverse of patterns, from nine-digit key to array position, built by initTable so
     * matchPattern can turn a classified window into a value with one lookup.
     */
    private Hashtable<Integer,Integer> patternIndex;
    
  ///////////////////
 //  Constructor  //
///////////////////

    private ArrayList<Integer> decoded;
   
    /**
     * When set, lookup verifies and drops the check character before the stop, and isValid reports
     * true.
     */
    private boolean checksum;
    /**
     * When set, lookup passes its text through decodeExtended.
     */
    private boolean extended;
    
    public Code39(boolean checksum, boolean extended) {
        initTable();
        decoded = new ArrayList <Integer>();
        this.checksum = checksum;
        this.extended = extended;
        threshold = 1;
    }
    
  //////////////////////
 //  Initialization  //
//////////////////////
    
    private void initTable() {
        patternIndex = new Hashtable <Integer,Integer>();
        for (int i = 0; i < patterns.length; i++)
            patternIndex.put(patterns[i], i);
    }
    
  ////////////////////
 //  Decode Width  //
////////////////////
    
    @Override
    public int decode(int width) {
        // A row of n characters has 9 runs each plus n-1 gaps, 10n-1 runs in all, so n = width/10
        // + 1; for 29 runs that is 3 (start, one data character, stop), while widths 9 and 19
        // (fewer than three characters) and any other remainder give -1.
        if (width > 20 && width % 10 == 9)
             return width / 10 + 1;
        else return -1;
    }
    
  ///////////////////////
 //  Abstract Methods //
///////////////////////
    
    @Override
    public boolean isValid() { return checksum; }    
    @Override
    public double primaryScore() { return 0;    }
    @Override
    public double secondaryScore() { return 0;  }

  ///////////////////////////////
 //  Measure A Pixel Segment  //
///////////////////////////////
    
    @Override
    public int measure(int offset, int run_offset, int width, int[] run, int height, int northWestSlope) {
        // length indexes the first run of the window and is always odd, leaving run[length-1] as
        // the run before it to test as a quiet zone; when run[0] is 0 the scan starts at 3 instead
        // of 1.
        int length;
        
        if (run[0] == 0) length = 3;
        else             length = 1;

        // Despite its name, avg holds the sum of the nine window runs, the full width of one
        // candidate character, which the neighbour tests compare against.
        int avg = run[length];
        for (int i = 1; i < 9; i++)
            avg += run[length + i];
        
        // min keeps the narrowest character width among matched start/stop windows and is
        // returned; Short.MAX_VALUE comes back when nothing matched.
        int min = Short.MAX_VALUE;
        
        while (length + 9 <= width) {
            
            // The do-while(false) only gives break LOOP a target, so a window accepted by the
            // right-side test skips the left-side test.
            LOOP: do {
	        // Right Side
                if (length == 1 || avg < run[length -1] * 4) {
		    // Right-side case: the run before is wider than a quarter of the character (or the
		    // window starts at offset 1) and the run after is under half of it; with a window sum
		    // of 120 the run before must exceed 30 and the run after be below 60.
		    if (run[length + 9] < avg / 2) {
			int i = matchPattern(run, length, true);
			if (i == startStopIndex) {
                            addBlock(offset, run_offset, run, length, 9, height, i, true, northWestSlope);
                            if (avg < min) min = avg;
                        }
		        break LOOP;
		    }
		}
	    
		// Left Side
		if (run[length -1] < avg / 2) {
                    // Left-side case mirrors it: a narrow run before the window and, after it,
                    // either the row's end or a run wider than a quarter of the character.
                    if (length == width-10 || avg < run[length+9]*4) {
			int i = matchPattern(run, length, true);
			if (i == startStopIndex) {
                            addBlock(offset, run_offset, run, length, 9, height, i, false, northWestSlope);
                            if (avg < min) min = avg;
                        }
                    }
		}
	    
            } while (false);

	    // Next Position
	    avg -= run[length  ]+run[length+1];
            // Stepping by two keeps bars at even window offsets; the two runs leaving the front
            // are subtracted and the two now at offsets 7 and 8 added, so the sum is never
            // recounted.
            length += 2;
	    avg += run[length+7]+run[length+8];
        }
        return min;
    }
    
  //////////////////
 //  Verify Row  //
//////////////////
    
    @Override
    public void link(int width, int[] run, TextLine lastLine, TextLine line) {
        
        // Verify regular spacing
        int num = decode(width);
        // avg is total row width over character count, gaps included, so it sits slightly above a
        // character's nine-run sum; any character more than a fifth of avg away rejects the row,
        // e.g. three characters of 100 with gaps of 10 give 320/3 = 106, each off by 6, within 21.
        int avg = 0;
        for (int i = 0; i < width; i++)
            avg += run[i];
        avg /= num;
        for (int i = 0; i < num; i++) {
	    int sum = 0;
	    for (int j = 0; j < 9; j++)
		sum += run[i * 10 + j];
	    if (Math.abs(sum - avg) > avg / 5) return;
	}

        // Extract Characters
        int d = matchPattern(run, 0, true);
        // The row must open with start/stop matched strictly; decoded is cleared only after this
        // test, so a rejected row leaves the earlier contents.
        if (d != startStopIndex) return;
        
        decoded.clear();
        decoded.add(d);

	// Read the characters
        int i = 10;
        // Characters sit every 10 runs, the tenth being the gap; data characters are matched
        // non-strictly and a -1 ends the row, and the loop stops once at most 9 runs remain, where
        // the stop character should be.
        while (width - i > 9) {
	    d = matchPattern(run,i,false);
            if ((d < 0 || d > 43) && d != 0xFFFF) return;
            decoded.add(d);
            i += 10;
	}

        // Check the Stop character
        d = matchPattern(run, i, true);
        if (d != startStopIndex) return;
        else decoded.add(d);
	// The stop must end on the last run: for width 29, data is read at 10, the loop stops at i =
	// 20, and 29 - 20 = 9 passes.
	if (width - i != 9) return;

        // decoded holds start, data characters and stop as pattern indices in scan order.
        getPair(decoded, lastLine, line);
	return;
    }
    
    /**
     * input holds pattern indices as chars, start first, check character second to last, stop
     * last; indices above 39 drop by one so the 43 data values run 0-42 without the start/stop
     * slot, e.g. start, 1, 10, check 11, stop gives 11 % 43 = 11, valid.
     */
    private boolean checksumValid(String input) {
        int sum = 0;
        for (int i = 1; i < input.length() - 2; i++) {
            int c = input.charAt(i);
            if (c > 39) c--;
            sum += c;
        }
        int d = input.charAt(input.length()-2);
        if (d > 39) d--;
        return ((sum % 43) == d);
    }
    
    // Classifies nine run widths as narrow (1) or wide (2) and looks up the pattern index
    private int matchPattern(int[] run, int index, boolean strict) {
        // n holds the nine widths and is later overwritten with their narrow/wide classes, which
        // form the lookup key.
        int[] n = new int[9];
	int a = 0;
        int min = 32767;
        int max = -1;
        for (int i = 0; i < 9; i++) {
            n[i]  = run[index + i];
	    a    += run[index + i];
            if (n[i] < min) min = n[i];
	    if (n[i] > max) max = n[i];            
        }
        // Rejects windows where one run exceeds 4/9 of the total or any run is under a 36th of it;
        // for a total of 120 the limits are 53 and 3.
        if (max > a * 4/9) return -1;
        if (min < a/9/4)   return -1;

        // Narrowest space
        int mi = Integer.MAX_VALUE;
        // mj is the first narrowest space, mi its width.
        int mj = -1;
        for (int j = 1; j < 9; j += 2)
            if (n[j] < mi) { mi = n[j]; mj = j; }
        
        // Look for a space (other than the narrowest) that is not wider than every bar
        int i;
        // For each other space, k walks the bars until one is at least as wide; finding one breaks
        // with i < 9, so that space is not clearly wide and the character has two wide bars, while
        // i reaching 9 means every other space beats all bars, the three-wide-space case.
        for (i = 1; i < 9; i += 2) {
 	    if (i != mj) {
	        int k = 0;
		while (k < 9 && n[k] < n[i]) k += 2;
		if (k < 9) break;
	    }
        }
        
        if (i < 9) {
            // One wide space and two wide bars
            int   mi1, mi2, mi3;
	    int   mj1, mj2, mj3;
		  mi1 = mj1 = -1;
	    int k1 = 0;
	    for (int j = 1; j < 9; j += 2) {
	        if (n[j] > mi1) { mi1 = n[j]; mj1 = j; k1 = 1; }
		else
		if (n[j] == mi1) k1 = 0;
	    }
	    // The widest space must be unique, except that in strict mode a tie is accepted when the
	    // first widest space is at offset 1, which is then marked wide.
	    if (k1 == 0 && (!strict || mj1 != 1))
		return -1;
		  mi2 = mj2 = -1;
	    for (int j = 0; j < 9; j += 2) {
	        if (n[j] > mi2) { mi2 = n[j]; mj2 = j; }
	    }
	    // Masking the widest bar makes the next scan find the second widest, which must be unique;
	    // a tie for second place returns -1.
	    n[mj2] = -1;
		  mi3 = mj3 = -1;
	    int k3 = 0;
	    for (int j = 0; j < 9; j += 2) {
	        if (n[j] > mi3) { mi3 = n[j]; mj3 = j; k3 = 1; }
		else
		if (n[j] == mi3) k3 = 0;
	    }
	    if (k3 == 0) return -1;
	    for (int j = 0; j < 9; j++) n[j] = 1;
	    n[mj1] = 2;
	    n[mj3] = 2;
	    n[mj2] = 2;
	} else {
            // Three wide spaces: all except the narrowest
            for (int j = 0; j < 9; j += 2)
                n[j] = 1;
            int j = 1;
            while (j < 9) {
                if (j == mj) n[j] = 1;
                else {
		    // Another space as narrow as mi would leave the narrow space ambiguous, so the window
		    // is rejected.
		    if (n[j] == mi) return -1;
		    n[j] = 2;
		}
                j += 2;
            }
        }
        
        // Classes are packed left to right into a base-10 key, so 1,2,1,1,2,1,2,1,1 gives
        // 121121211, value 39; keys not in the table return -1.
        int key = 0;
        for (i = 0; i < 9; i++)
            key = key * 10 + n[i];
        if (patternIndex.containsKey(key))
             return patternIndex.get(key);
        else return -1;
    }
    
  ////////////////
 //  Look Up  //
//////////////
    
    @Override
    public String lookup(String input) {
        if (checksum && !checksumValid(input)) return null;
        String result = "";
        int length;
        // Conversion stops before the stop character, and also before the check character when
        // checksum is set; the leading start value 39 matches no branch below and adds nothing, as
        // does any value outside 0-43.
        if (checksum)
             length = input.length()-2;
        else length = input.length()-1;
        for (int i = 0; i < length; i++) {
            char c = input.charAt(i);
            if      (c < 10)  result += (char)('0' + c);
            else if (c < 36)  result += (char)('A' + c - 10);
            else if (c == 36) result += "-";
            else if (c == 37) result += ".";
            else if (c == 38) result += " ";
            else if (c == 40) result += "$";
            else if (c == 41) result += "/";
            else if (c == 42) result += "+";
            else if (c == 43) result += "%";
	}
	// decodeExtended returns null for an unshifted character outside A-Z, 0-9, space, '-' and '.',
	// so lookup may return null here too.
	if (extended) 
             return decodeExtended(result);
        else return result;
    }
    
    ///////////////////////
    //  Decode Extended  //
    ///////////////////////
    
    public String decodeExtended(String input) {
	String result = "";
	// state 1 means the previous character was a shift ($, %, / or +) held in sym, and the next
	// character is mapped through it to one output character; a shift left at the very end is
	// dropped.
	int    state = 0;
	char   sym = ' ';
	for (int x = 0; x < input.length(); x++) {
	    char ch = input.charAt(x);
	    if (state == 0) {
		if (ch == '$' ||
		    ch == '%' ||
		    ch == '+' ||
		    ch == '/') {
		    state = 1;
		    sym = ch;
		} else {
		    if ((ch >= 65 && ch <= 90) ||
			(ch >= 48 && ch <= 57) ||
			ch == ' ' ||
			ch == '-' ||
			ch == '.') {
			result += ch;
		    } else return null;
		}
	    } else {
		// $ maps letters to control codes ('A', 65, becomes 1); / subtracts 32 ('A' becomes '!')
		// and + adds 32 ('A' becomes 'a').
		if (sym == '$') result += (char)(ch - 64);
		else if (sym == '%') {
		    // % works in groups of five letters: A-E become 27-31, F-J become 59-63 (';' to '?'),
		    // K-O 91-95, P-T 123-127; U gives NUL, V '@', W '`', X-Z DEL, and any other character
		    // after % adds nothing.
		    if (ch >= 65 && ch <= 69) result += (char)(ch - 38);
		    else if (ch >= 70 && ch <= 74) result += (char)(ch - 11);
		    else if (ch >= 75 && ch <= 79) result += (char)(ch + 16);
		    else if (ch >= 80 && ch <= 84) result += (char)(ch + 43);
		    else if (ch == 85) result += "\000";
		    else if (ch == 86) result += "@";
		    else if (ch == 87) result += "`";
		    else if (ch >= 88 && ch <= 90) result += '\u007f';
		}
		else if (sym == '/') result += (char)(ch - 32);
		else if (sym == '+') result += (char)(ch + 32);
		else return null;
		state = 0;
	    }
	}
	return result;
    }
}
