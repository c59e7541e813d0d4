package app.barcode;

import barcode.engine.core.Detection;

import java.util.ArrayList;

/**
 * Base for scanners that collect run-length line segments into primary and secondary lists and
 * pair them into candidates. Every loop here stops early once Rect.loopGuard is nonzero.
 */
public abstract class ScanBase {
	public abstract int measure(int x, int y, int count, int runs[], int angle, int threshold);
	public abstract void link(int count, int runs[], TextLine linePrim, TextLine lineSec);
	public abstract String lookup(String str);
	public abstract int decode(int count);
	public abstract double primaryScore();
	public abstract double secondaryScore();
	public abstract boolean isValid();
	
	public ArrayList<TextLine> primaryBlocks;
	public ArrayList<TextLine> secondaryBlocks;
	
	protected int threshold = -1;
	protected boolean relaxed = false;
	public static int sharedCounter = 0;
	
	public int getThreshold() {
		return this.threshold;
	}
	
	private ArrayList<TextLine> primaryCache, secondaryCache;
	
	public ScanBase() {
		this.primaryBlocks = new ArrayList<TextLine>();
		this.secondaryBlocks = new ArrayList<TextLine>();
		this.primaryCache = new ArrayList<TextLine>();
		this.secondaryCache = new ArrayList<TextLine>();
		this.pairs = new ArrayList<Detection>();
	}
	
	public ArrayList<TextLine> getPrimaryBlocks() {
		return this.primaryBlocks;
	}
	
	public ArrayList<TextLine> getSecondaryBlocks() {
		return this.secondaryBlocks;
	}
	
	/**
	 * end is the summed width of the total runs from anchor. start is the summed width before
	 * anchor, left at 0 when relaxed. Example: data {2,3,4,5}, anchor 1, total 2 gives end 7 and
	 * start 2, so angle 90 yields Rect(x+2, y, 7, 1).
	 */
	protected TextLine addBlock(int x, int y, int data[], int anchor, int total, int angle, int sub, boolean isPrimary, int parity) {
		int end = 0, start = 0;
		for(int j = 0; j < total; j++) {
			end += data[anchor + j];
			if(Rect.loopGuard != 0) break;
		}
		
		if(!this.relaxed) {
			for(int j = 0; j < anchor; j++) {
				start += data[j];
				if(Rect.loopGuard != 0) break;
			}
		}
		
		Rect end0;
		if(angle == 90) end0 = new Rect(x + start, y, end, 1);
		else if(angle == 180) end0 = new Rect(x, y + start, 1, end);
		else if(angle == 270) end0 = new Rect(x - start - end + 1, y, end, 1);
		else end0 = new Rect(x, y - start - end + 1, 1, end);
		
		ArrayList<TextLine> singles = (isPrimary) ? this.primaryBlocks : this.secondaryBlocks;
		ArrayList<TextLine> temp = (isPrimary) ? this.primaryCache : this.secondaryCache;
		boolean flag = false;
		TextLine sub0 = null;
		
		// Newest cached lines are tried first. The length bounds are strict and use integer
		// division: for end 12, only lengths 9 to 17 qualify.
		for(int j = temp.size() - 1; j >= 0; j--) {
			sub0 = temp.get(j);
			if(sub0.getAngle() == angle && sub0.getBandWidth() == sub && sub0.getLayer() == parity 
			&& sub0.getLength() > end*2/3 && sub0.getLength() < end*3/2) {
				// When relaxed, any line that passes the length test takes the point without
				// acceptsPoint.
				if(this.relaxed || sub0.acceptsPoint(end0, this instanceof FinderPatternDetector)) {
					sub0.addPoint(end0);
					flag = true;
					break;
				}
			}
			if(Rect.loopGuard != 0) break;
		}
		
		if(!flag) {
			double weight = (isPrimary) ? this.primaryScore() : this.secondaryScore();
			sub0 = new TextLine(angle, sub, end0, isPrimary, weight, total, parity);
			// A new line goes into both the result list and the cache. Later pruning of the cache
			// leaves the result list untouched.
			singles.add(sub0);
			temp.add(sub0);
		}		
		
		return sub0;
	}
	
	public void removeInvalid(int anchor, boolean isPrimary) {
		ArrayList<TextLine> cache = (isPrimary) ? this.primaryCache : this.secondaryCache;
		TextLine sub0;
		
		for(int j = 0; j < cache.size(); j++) {
			sub0 = cache.get(j);
			// Stepping j back after a removal keeps the next entry from being skipped.
			if(sub0 != null && !sub0.isNear(anchor)) cache.remove(j--);
			if(Rect.loopGuard != 0) break;
		}
	}
	
	/**
	 * Keeps only lines whose fitLine succeeds. The lists are replaced, so lists fetched earlier
	 * through the getters no longer reflect the current set.
	 */
	public void pruneInvalid() {
		ArrayList<TextLine> singles = new ArrayList<TextLine>();

		for(TextLine block : this.primaryBlocks) {
			if(block.fitLine()) singles.add(block);
			if(Rect.loopGuard != 0) break;
		}
		this.primaryBlocks = singles;

		singles = new ArrayList<TextLine>();
		for(TextLine block : this.secondaryBlocks) {
			if(block.fitLine()) singles.add(block);
			if(Rect.loopGuard != 0) break;
		}
		this.secondaryBlocks = singles;
	}
	
	public void connectBlocks(int action) {
		// Actions 1 and 2 drop existing links first. Other actions add to them.
		if(action == 1 || action == 2) {
			for(TextLine block : this.primaryBlocks) {
				block.clearSubLines();
				if(Rect.loopGuard != 0) break;
			}
			for(TextLine block : this.secondaryBlocks) {
				block.clearSubLines();
				if(Rect.loopGuard != 0) break;
			}
		}
		
		for(TextLine sub1 : this.primaryBlocks) {
			for(TextLine sub2 : this.secondaryBlocks) {
				if(sub1.canPair(sub2, action, this.threshold)) {
					// Links are recorded in both directions.
					sub1.addSubLine(sub2);
					sub2.addSubLine(sub1);
				}
				if(Rect.loopGuard != 0) break;
			}
			if(Rect.loopGuard != 0) break;
		}
		
		if(this instanceof Pdf417Decoder) {
			for(TextLine sub1 : this.primaryBlocks) {
				// For Pdf417Decoder, a primary line left with no partner is linked to itself.
				if(sub1.getSubLines() == null) sub1.addSubLine(sub1);
				if(Rect.loopGuard != 0) break;
			}
		}
	}
	
	public void finishBlocks() {
		for(TextLine block : this.primaryBlocks) {
			block.lockLength();
			if(Rect.loopGuard != 0) break;
		}
		for(TextLine block : this.secondaryBlocks) {
			block.lockLength();
			if(Rect.loopGuard != 0) break;
		}
	}
	
	public void resetBlocks() {
		for(TextLine block : this.primaryBlocks) {
			block.reset();
			if(Rect.loopGuard != 0) break;
		}
		for(TextLine block : this.secondaryBlocks) {
			block.reset();
			if(Rect.loopGuard != 0) break;
		}
	}
	
	private ArrayList<Detection> pairs;
	
	public ArrayList<Detection> getPairs() {
		return this.pairs;
	}
	
	public void clearPairs() {
		this.pairs.clear();
	}
	
	public void resolvePairs() {
		Detection imp0, imp1;
		TextLine sub1, sub2, sub3, sub4;
		
		for(Detection imp2 : this.pairs) {
			try {
				boolean resolved = imp2.decode(this);
				// A decode that reports failure zeroes the hit count, so the pair is dropped
				// below.
				if (!resolved) imp2.setHits(0);
			} catch (Exception e) {}
			if(Rect.loopGuard != 0) break;
		}
		
		for(int j1 = 0; j1 < this.pairs.size(); j1++) {
			imp0 = this.pairs.get(j1);
			int i1 = imp0.getHits();
			if(i1 != 0) {
				sub1 = imp0.getStartEdge();
				sub2 = imp0.getEndEdge();
				for(int j2 = 0; j2 < this.pairs.size(); j2++) {
					imp1 = this.pairs.get(j2);
					if(imp0 != imp1) {
						int i2 = imp1.getHits();
						if(i2 != 0) {
							sub3 = imp1.getStartEdge();
							sub4 = imp1.getEndEdge();
							// Among live pairs with identical edges, the one with fewer hits is
							// zeroed. On a tie the inner one, imp1, is zeroed.
							if(sub3 == sub1 && sub4 == sub2) {
								if(i1 < i2) {
									imp0.setHits(0);
								} else {
									imp1.setHits(0);
								}
							}
						}
					}
					if(Rect.loopGuard != 0) break;
				}
			}
			
			if(Rect.loopGuard != 0) break;
		}
		
		ArrayList<Detection> final0 = new ArrayList<Detection>();
		for(Detection imp2 : this.pairs) {
			if(imp2.getHits() != 0) final0.add(imp2);
			if(Rect.loopGuard != 0) break;
		}
		this.pairs = final0;
	}
	
	public Detection getPair(ArrayList<Integer> characters, TextLine primary, TextLine secondary) {
		String str0 = "";
		int pos;
		Detection imp0 = null;
		
		// Each integer becomes one char of the reading.
		for(int ii : characters) {
			pos = ii;
			str0 += (char)pos;
			if(Rect.loopGuard != 0) break;
		}
		boolean missing = true;
		
		pos = this.pairs.size() - 1;
		for(int j = pos; j >= 0; j--) {
			imp0 = this.pairs.get(j);
			// Edges are matched by identity. A similar reading counts as another hit on an
			// existing candidate instead of creating a new one.
			if(imp0.getStartEdge() == primary && imp0.getEndEdge() == secondary && imp0.isSimilarTo(str0)) {
				imp0.addReading(str0);
				missing = false;
				break;
			}
			if(Rect.loopGuard != 0) break;
		}
		
		if(missing) {
			imp0 = new Detection(str0, primary, secondary, this.threshold);
			this.pairs.add(imp0);
		}
		
		return imp0;
	}
	
	public void removeDuplicates() {
		for(int k = 0; k < this.pairs.size(); k++) {
			Detection pair1 = this.pairs.get(k);
			if(pair1 != null) {
				for(int k1 = k + 1; k1 < this.pairs.size(); k1++) {
					Detection pair2 = this.pairs.get(k1);
					if(pair2 != null && pair1.getBounds().overlaps(pair2.getBounds())) {
						if(pair1.overlaps(pair2)) {
							if(pair1.getHits() > pair2.getHits()) {
								// Losers are set to null rather than removed so indices stay
								// valid. On equal hits pair1 is dropped, and callers must skip
								// null entries.
								this.pairs.set(k1, null);
							} else {
								this.pairs.set(k, null);
							}
						}
					}
					
					if(Rect.loopGuard != 0) break;
				}
			}
			if(Rect.loopGuard != 0) break;
		}
	}
}
