/*
 * Reads a symbology where each digit is five bars, exactly two of them narrow. measure slides an
 * eight-run window over a row of run lengths and registers guard-like windows via addBlock. link
 * stretches both TextLine rectangles with adjustRects, counts dark pixels on slices between them
 * and reduces the profile to one peak per bar. decodeDigits maps groups of five peaks to digits,
 * requires a mod-10 sum and passes the shared digits list to getPair.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.Hashtable;

public class Pattern14Reader extends ScanBase {

	// Five-element narrow (1) / wide (2) patterns for the digits 0-9.
	private int[] encodings = {
		11222,
		22211,
		22121,
		22112,
		21221,
		21212,
		21122,
		12221,
		12212,
		12122,
	};

	/**
	 * Maps each pattern in encodings to its digit; 21221, narrow at positions 1 and 4, maps to 4.
	 */
	private Hashtable<Integer, Integer> codeTable;

	private ImageScanner image;

	private ArrayList<Integer> digits;

	public Pattern14Reader(ImageScanner image) {
		initCodeTable();
		this.image = image;
		digits = new ArrayList<Integer>();
		threshold = 14;
	}

	private void initCodeTable() {
		codeTable = new Hashtable<Integer, Integer>();
		for (int i = 0;i < 10;i ++) {
			codeTable.put(encodings[i], i);
		}
	}

	@Override
	public int decode(int id) {
		switch (id) {
		case 0x7b:
		case 0x8f:
			break;
		default:
			return -1;
		}
		return (id - 3) / 10;
	}

	@Override
	public boolean isValid() {
		return (true);
	}

	@Override
	public double primaryScore() {
		return (0);
	}

	@Override
	public double secondaryScore() {
		return (0);
	}

	@Override
	public int measure(int x,int y,int width,int[] runs,int angle,int threshold) {
		int start = ((runs[0] == 0)?(3):(1));
		// Returned as is when no guard window passes; otherwise the smallest run average, s / 8 or
		// s / 9, of an accepted window.
		int loose = 32767;
		int s = 0;
		for (int j = 0;j < (1 + (1 * 7));j ++) {
			s = (s + runs[start + j]);
		}
		for (int i = start;(i + (1 * 8)) <= width;) {
			int side = (s / 4);
			// Start guard needs runs[i - 1] above half the window sum (waived at i = 1) and runs[i
			// + 8] below a quarter; eight runs of 3 need a leading run above 12 and a trailing one
			// below 6.
			if ((((i == 1)?(1):0) != 0 || (s < (2 * runs[i - 1]))) && ((runs[(i + (1 * 8))]) < side)) {
				int type = isGuardPattern(runs,i);
				if (type > 0) {
					addBlock(x,y,runs,i,8,angle,type,true,threshold);
					if (s / 8 < loose) {
						loose = (s / 8);
					}
				}
			}
			// End guard needs runs[i - 1] below a quarter and runs[i + 9] above half of the window
			// plus runs[i + 8], waived at i = width - 10.
			if ((runs[(i - 1)]) < side && (((i == ((width - 10))?(1):0) != 0 || ((s + runs[(i + (1 * 8))]) < (2 * runs[((i + (1 * 8)) + 1)]))))) {
				int type = isGuardPattern(runs,i);
				if (type > 0) {
					addBlock(x,y,runs,i,9,angle,type,false,threshold);
					if (s / 9 < loose) {
						loose = (s / 9);
					}
				}
			}
			// slide the eight-run window forward by two runs
			s = ((s - (runs[i] + runs[(i + 1)])) + (runs[((i + (1 * 7)) + 1)] + runs[((i + (1 * 7)) + 1 + 1)]));
			i = (i + 2);
		}
		return (loose);
	}

	@Override
	public void link(int ind,int[] angles,TextLine cline,TextLine eline) {
		int max = 0;
		int sum = 0;
		int order = ((cline.getLayer() + eline.getLayer()) / 2);
		int vec = cline.getAngle();
		boolean vertical = ((vec == 90)?(true):((vec == 270)));
		Rect rc = cline.getCorner();
		Rect re = eline.getCorner();
		adjustRects(rc,re,vec);
		int[] diff;
		if (vertical) {
			int x = ((vec == 90)?(rc.left):((rc.left + rc.width)));
			// lim spans from the cline edge to the far side of eline plus two slices; diff keeps
			// one extra slot that stays zero.
			int lim = ((Math.abs((re.left + re.width) - rc.left)) + 2);
			diff = new int[(lim + 1)];
			for (int i = 0;i < lim;i ++) {
				// The segment is interpolated linearly: at i = 0 it spans the cline rectangle, and
				// it moves toward the eline rectangle as i nears lim.
				int y1 = (re.top + (((rc.top - re.top) * (lim - i)) / lim));
				int y2 = ((re.top + re.height) + (((((rc.top + rc.height) - re.top) - re.height) * (lim - i)) / lim));
				for (int y = y1;y < y2;y ++) {
					int x3 = ((vec == 90)?(x + i):(x - i));
					int px = image.pixelAt(x3,y);
					if (px < order) {
						diff[i] = (diff[i] + 1);
					}
				}
			}
		}
		 else  {
			int y = ((vec == 180)?(rc.top):((rc.top + rc.height)));
			int lim = ((Math.abs((re.top + re.height) - rc.top)) + 2);
			diff = new int[(lim + 1)];
			for (int i = 0;i < lim;i ++) {
				int x1 = (re.left + (((rc.left - re.left) * (lim - i)) / lim));
				int x2 = ((re.left + re.width) + (((((rc.left + rc.width) - re.left) - re.width) * (lim - i)) / lim));
				for (int x = x2;x > x1;x --) {
					int y3 = ((vec == 180)?(y + i):(y - i));
					int px = image.pixelAt(x,y3);
					if (px < order) {
						diff[i] = (diff[i] + 1);
					}
				}
			}
		}
		for (int i = 0;i < 0 || i < diff.length;i ++) {
			if (diff[i] > max) {
				max = diff[i];
			}
			sum = (sum + diff[i]);
		}
		int av = (sum / diff.length);
		// Drops the line when the peak exceeds twenty times the mean, e.g. mean 4 and peak 81.
		if ((av * 20) < max) return ;
		int[] column = new int[((2 * 36) + 1)];
		int rec = 0;
		int start = -1;
		// Splits the profile into bars where counts stay at or above half the mean, keeping each
		// bar's highest count, up to 73 bars.
		for (int i = 0;i < 0 || i < diff.length - 1;i ++) {
			if (((i == 0)?(1):0) != 0 || ((i > 0)?(diff[(i - 1)] < (av / 2)):(false))) {
				if (diff[i] >= (av / 2)) start = i;
			}
			if ((((i == (diff.length - 2))?(1):0) != 0 && diff[(i + 1)] >= (av / 2)) || ((diff[i] >= (av / 2))?(diff[(i + 1)] < (av / 2)):(false))) {
				int dist = diff[start];
				for (int j = start;j <= i;j ++) if (diff[j] > dist) dist = diff[j];
				column[rec] = dist;
				rec = (rec + 1);
				if (rec >= ((2 * 36) + 1)) break;
			}
		}
		if (!decodeDigits(column,rec,cline,eline)) return ;
	}

	private boolean decodeDigits(int[] offsets,int length,TextLine cline,TextLine eline) {
		if (decode((length * 2) - 1) == -1) return (false);
		digits.clear();
		int sum = 0;
		// With 62 bars the groups start at 1, 6, ..., 56; the first eleven give digits and the
		// last only feeds the checksum.
		for (int base = 1;base < length - 5;) {
			// Starts at 32767 so the first pass finds the narrowest bar and the second the next
			// narrowest.
			int[] high = {
					32767,
					32767
				};
			int[] margin = new int[2];
			for (int i = 0;i < 5;i ++) {
				if (offsets[(base + i)] < high[0]) {
					high[0] = offsets[(base + i)];
					margin[0] = i;
				}
			}
			for (int i = 0;i < 5;i ++) {
				if ((i != margin[0]) && offsets[(base + i)] < high[1]) {
					high[1] = offsets[(base + i)];
					margin[1] = i;
				}
			}
			// Other bars must reach three quarters of the two narrowest combined: 4 and 4 give 6,
			// so a 5 rejects the code.
			int thr = (((high[0] + high[1]) * 3) / 4);
			for (int i = 0;i < 5;i ++) {
				if ((i != margin[0]) && (i != margin[1])) {
					if (offsets[(base + i)] < thr) return (false);
				}
			}
			// the two narrowest elements are 1, the rest 2
			int digit = 0;
			for (int i = 0;i < 5;i ++) {
				digit = (digit * 10);
				if (i == margin[0] || i == margin[1]) {
					digit++;
				}
				 else  {
					digit = (digit + 2);
				}
			}
			int weight = codeTable.get(digit);
			if (base < (length - 6)) {
				digits.add((weight + 48));
			}
			sum = (sum + weight);
			base = (base + 5);
		}
		if ((sum % 10) != 0) return (false);
		getPair(digits,cline,eline);
		return (true);
	}

	/**
	 * Triples both rectangles along their height for 90 and 270, otherwise along their width; at
	 * 90 and 360 the growth extends toward smaller coordinates, so left 40, width 10 at 360
	 * becomes left 20, width 30.
	 */
	private void adjustRects(Rect rc,Rect re,int vec) {
		if (vec == 90 || vec == 270) {
			int c = (2 * rc.height);
			int e = (2 * re.height);
			if (vec == 90) {
				rc.top = (rc.top - c);
				re.top = (re.top - e);
			}
			rc.height = (rc.height + c);
			re.height = (re.height + e);
			return;
		}
		int c = (2 * rc.width);
		int e = (2 * re.width);
		if (vec == 360) {
			rc.left = (rc.left - c);
			re.left = (re.left - e);
		}
		rc.width = (rc.width + c);
		re.width = (re.width + e);
	}

	/**
	 * Accepts the eight runs from index start when none reaches a quarter of their sum and
	 * each adjacent pair lies strictly between 7/32 and 11/32 of it; eight runs of 4 give pairs of
	 * 8 between 7 and 11.
	 */
	private int isGuardPattern(int[] runs,int start) {
		int s = 0;
		for (int i = 0;i < (1 + (1 * 7));i ++) {
			s = (s + runs[(start + i)]);
		}
		for (int i = 0;i < (1 + 7);i ++) if (runs[(start + i)] >= (s / 4)) return (0);
		int low = ((7 * s) / 32);
		int high = ((11 * s) / 32);
		for (int i = 0;i < 7;i ++) {
			int side = ((runs[(start + i)]) + runs[((start + i) + 1)]);
			if (side >= high || side <= low) return (0);
		}
		return (1);
	}

	@Override
	public String lookup(String s) {
		return s;
	}

}
