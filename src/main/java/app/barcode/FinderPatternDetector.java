/*
 * Finds finder marks in an image and groups them into detections. detect scans every row and then
 * every column, and measure passes each five-run window whose widths fit a
 * narrow-narrow-wide-narrow-narrow pattern to addBlock, which fills the primary (row) or secondary
 * (column) block lists held by the inherited base. Row blocks are indexed by the rows they cover,
 * so each column block can be paired with a row block of like size over the same area. Each pair
 * becomes a candidate, and every triple that passes an orientation test goes to TripleSolver,
 * whose result is kept unless it overlaps one already found.
 */
package app.barcode;

import barcode.engine.core.Detection;

import java.util.ArrayList;

public class FinderPatternDetector extends ScanBase {

	private int width;
	private int height;

	public FinderPatternDetector(int width, int height) {
		this.width = width;
		this.height = height;
		this.threshold = 21;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public double primaryScore() {
		return 0;
	}

	@Override
	public double secondaryScore() {
		return 0;
	}

	@Override
	public int decode(int type) {
		return -1;
	}

	@Override
	public String lookup(String ratios) {
		return "";
	}

	@Override
	public int measure(int x, int y, int runCount, int[] runs, int axis,
			int threshold) {
		// The window starts at the second run, or at the fourth when the first run is empty, and
		// totalLen holds the sum of its five runs as it moves.
		int start = (runs[0] == 0) ? 3 : 1;
		int totalLen = runs[start];
		for (int i = 1; i < 5; i++) {
			totalLen += runs[start + i];
		}
		int minFirstRun = 32767; // Short.MAX_VALUE
		while (start + 5 <= runCount) {
			int runSize = totalLen * 2 / 7;
			// A window is taken only when it touches the start or end of the line, or when the run
			// just before or just after it is at least 2/7 of the window; for a 70-pixel window
			// that neighbour must be 20 or more.
			if (start == 1 || runs[start - 1] >= runSize
					|| start == runCount - 6 || runs[start + 5] >= runSize) {
				int ratioOk = this.isFinderRatio(runs, start);
				if (ratioOk == 1) {
					addBlock(x, y, runs, start, 5, axis, ratioOk, axis == 90,
							threshold);
					// The return value is the smallest total width of any accepted window, or
					// 32767 when none was accepted.
					if (totalLen < minFirstRun) {
						minFirstRun = totalLen;
					}
				}
			}
			// Slide the five-run window forward by one dark/light pair
			totalLen -= runs[start] + runs[start + 1];
			start += 2;
			totalLen += runs[start + 3] + runs[start + 4];
		}
		return minFirstRun;
	}

	/**
	 * Returns 1 when the five runs from startIdx fit the pattern and -1 otherwise. The largest run
	 * must be the middle one, with the first of equal maxima counting. Each outer run must lie
	 * between a fourteenth and two sevenths of the total, and the middle run between two and four
	 * sevenths. For runs 10,10,30,10,10 the total is 70, so outer runs must fall in 5..20 and the
	 * centre in 20..40, and all do.
	 */
	private int isFinderRatio(int[] runs, int startIdx) {
		int[] buf = new int[9];
		int totalSum = 0;
		for (int i = 0; i < 5; i++) {
			buf[i] = runs[startIdx + i];
			totalSum += runs[startIdx + i];
		}
		int maxIdx = 0;
		for (int pass = 0; pass < 4; pass++) {
			for (int j = 1; j < 9; j++) {
				if (buf[j] > buf[maxIdx]) {
					maxIdx = j;
				}
			}
		}
		if (maxIdx != 2) {
			return -1;
		}
		int maxVal = totalSum * 2 / 7;
		int minVal = totalSum / 14;
		if (buf[0] > maxVal || buf[0] < minVal) {
			return -1;
		}
		if (buf[1] > maxVal || buf[1] < minVal) {
			return -1;
		}
		if (buf[2] < maxVal || buf[2] > maxVal * 2) {
			return -1;
		}
		if (buf[3] > maxVal || buf[3] < minVal) {
			return -1;
		}
		if (buf[4] > maxVal || buf[4] < minVal) {
			return -1;
		}
		return 1;
	}

	@Override
	public void link(int index, int[] runs, TextLine source, TextLine prev) {
	}

	public void detect(ImageScanner scanner, int threshold,
			ArrayList<Detection> output, Histogram histogram) {
		int scanLen = this.width + this.height;
		if (scanLen <= 100) {
			scanLen = 100;
		}
		int[] buf = new int[scanLen];
		int maxDim = Math.max(this.width, this.height);
		int[] scratch = new int[maxDim];

		for (int y = 0; y < this.height; y++) {
			int n = scanner.collectRuns(0, y, buf, threshold, 90, scratch);
			this.measure(0, y, n, buf, 90, threshold);
			this.removeInvalid(y, true);
			// Once more than 100000 row blocks exist, detection stops without adding any output.
			if (this.getPrimaryBlocks().size() > 100000) {
				return;
			}
		}

		// If the histogram had not been computed yet and its bimodal midpoint moves the threshold,
		// every row is measured again with the new threshold, which the column pass and the solver
		// then also use.
		if (!histogram.isComputed()) {
			histogram.computeStats();
			if (histogram.isBimodal() && histogram.snapToMidpoint(threshold) != threshold) {
				threshold = histogram.snapToMidpoint(threshold);
				for (int y = 0; y < this.height; y++) {
					int n = scanner.collectRuns(0, y, buf, threshold, 90,
							scratch);
					this.measure(0, y, n, buf, 90, threshold);
					this.removeInvalid(y, true);
				}
			}
		}

		@SuppressWarnings("unchecked")
		ArrayList<TextLine>[] rowIndex = new ArrayList[this.height];
		ArrayList<TextLine> surviving = new ArrayList<TextLine>();

		for (TextLine block : this.primaryBlocks) {
			ArrayList<Rect> points = block.getPoints();
			int nPoints = (points != null) ? points.size() : 0;
			int blockLen = block.getLength();

			// A block is kept only when its point count lies between a seventh and five sevenths
			// of its length, so a block of length 70 needs 10 to 50 points; the others are reset
			// and dropped.
			if (nPoints < blockLen / 7 || nPoints > blockLen * 5 / 7) {
				block.reset();
			} else {
				surviving.add(block);
				Rect bb = block.mergePoints();
				// rowIndex lists each kept block under every row its merged box covers, so column
				// blocks can find nearby row blocks by row.
				for (int r = bb.top; r < bb.top + bb.height; r++) {
					if (rowIndex[r] == null) {
						rowIndex[r] = new ArrayList<TextLine>();
					}
					rowIndex[r].add(block);
				}
			}
		}
		this.primaryBlocks = surviving;

		for (int x = 0; x < this.width; x++) {
			int n = scanner.collectRuns(x, 0, buf, threshold, 180, scratch);
			this.measure(x, 0, n, buf, 180, threshold);
			this.removeInvalid(x, false);
		}

		ArrayList<TextLine> confirmed = new ArrayList<TextLine>();

		for (TextLine block : this.getSecondaryBlocks()) {
			ArrayList<Rect> points = block.getPoints();
			int nPoints = (points != null) ? points.size() : 0;
			int blockLen = block.getLength();

			if (nPoints < blockLen / 7 || nPoints > blockLen * 5 / 7) {
				block.reset();
			} else {
				// visited stops a row block that spans several rows of this box from being tested
				// more than once.
				ArrayList<TextLine> visited = new ArrayList<TextLine>();
				Rect bb = block.mergePoints();
				for (int r = bb.top; r < bb.top + bb.height; r++) {
					ArrayList<TextLine> rowBlocks = rowIndex[r];
					if (rowBlocks == null) {
						continue;
					}
					for (TextLine other : rowBlocks) {
						if (visited.contains(other)) {
							continue;
						}
						visited.add(other);
						Rect obb = other.mergePoints();
						int otherLen = other.getLength();
						// Sizes match when the lengths differ by less than an eighth of their sum,
						// as with 40 and 44 (4 < 84/8 = 10), and the boxes must also overlap.
						if (Math.abs(otherLen - blockLen) < (otherLen + blockLen) / 8
								&& obb.overlaps(bb)) {
							Rect inter = obb.intersect(bb);
							int interArea = inter.width * inter.height;
							// The intersection must cover more than a sixth of each box's area; a
							// match records the row block as a sub-line, and the column block is
							// confirmed only once.
							if (bb.width * bb.height < interArea * 6
									&& obb.width * obb.height < interArea * 6) {
								block.addSubLine(other);
								if (!confirmed.contains(block)) {
									confirmed.add(block);
								}
							}
						}
					}
				}
			}
		}
		this.secondaryBlocks = confirmed;

		ArrayList<Candidate> candidates = new ArrayList<Candidate>();
		for (TextLine block : this.secondaryBlocks) {
			TextLine parent = block;
			ArrayList<TextLine> subs = block.getSubLines();
			for (TextLine sub : subs) {
				candidates.add(new Candidate(sub, parent));
			}
		}

		int nCandidates = candidates.size();
		if (nCandidates < 3) {
			return;
		}

		for (int i = 0; i < nCandidates; i++) {
			Candidate ci = candidates.get(i);
			if (ci.isVisited()) {
				continue;
			}
			for (int j = 0; j < nCandidates; j++) {
				if (j == i) {
					continue;
				}
				Candidate cj = candidates.get(j);
				if (cj.isVisited()) {
					continue;
				}
				// With more than 64 candidates, a pair that isClearOfOthers rejects is skipped
				// before any third candidate is tried.
				if (nCandidates > 64 && !ci.isClearOfOthers(cj, candidates)) {
					continue;
				}
				for (int k = 0; k < nCandidates; k++) {
					if (k == i || k == j) {
						continue;
					}
					Candidate ck = candidates.get(k);
					if (ck.isVisited()) {
						continue;
					}
					if (ci.orientation(cj, ck) != 1) {
						continue;
					}

					try {
						TripleSolver solver = new TripleSolver(scanner,
								threshold, ci, cj, ck);
						// The three are marked once they read, so a triple that takes in a false
						// candidate leaves the real finders to the next triples.
						Detection result = solver.solve();
						ci.markVisited();
						cj.markVisited();
						ck.markVisited();
						Rect bounds = result.getBounds();
						boolean alreadyHave = false;
						// A result is dropped when its bounds overlap any detection already in
						// output, including ones that were there before this call.
						for (Detection existing : output) {
							if (existing.getBounds().overlaps(bounds)) {
								alreadyHave = true;
								break;
							}
						}
						if (!alreadyHave) {
							output.add(result);
						}
					} catch (Exception ex) {
						continue;
					}
				}
			}
		}

		// Both block lists are left empty once the triple search has run; the early returns above
		// leave them as they are.
		this.secondaryBlocks.clear();
		this.primaryBlocks.clear();
	}
}
