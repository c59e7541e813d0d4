/*
 * Base for scanners that turn runs measured along scan lines into TextLine blocks, sort each block
 * into a primary or secondary list, and link primaries to secondaries. Subclasses measure and
 * decode runs; addBlock grows blocks using a per-list cache of lines still open for extension.
 * Then pruneInvalid, connectBlocks and finishBlocks filter, pair and freeze the blocks. Decoded
 * readings collect in the pairs list through getPair, and resolvePairs and removeDuplicates thin
 * it out. Most loops stop early once Rect.loopGuard is nonzero.
 */
package app.barcode;

import barcode.engine.core.Detection;

import java.util.ArrayList;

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
	 * end is the summed width of the total runs starting at anchor, and start is the width of the
	 * runs before it; relaxed mode leaves start at 0.
	 */
	protected TextLine addBlock(int x, int y, int data[], int anchor, int total, int angle, int bandWidth, boolean isPrimary, int layer) {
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
		
		Rect box;
		// The box is one pixel thick along the scan direction; for 270 it runs leftward, so x=100,
		// start=10, end=20 gives columns 71 to 90.
		if(angle == 90) box = new Rect(x + start, y, end, 1);
		else if(angle == 180) box = new Rect(x, y + start, 1, end);
		else if(angle == 270) box = new Rect(x - start - end + 1, y, end, 1);
		else box = new Rect(x, y - start - end + 1, 1, end);
		
		ArrayList<TextLine> blocks = (isPrimary) ? this.primaryBlocks : this.secondaryBlocks;
		ArrayList<TextLine> cache = (isPrimary) ? this.primaryCache : this.secondaryCache;
		boolean added = false;
		TextLine line = null;
		
		// Searches newest first for an open line with the same angle, band width and layer whose
		// length lies strictly between end*2/3 and end*3/2 (13 to 30 for end 20), using integer
		// division.
		for(int j = cache.size() - 1; j >= 0; j--) {
			line = cache.get(j);
			if(line.getAngle() == angle && line.getBandWidth() == bandWidth && line.getLayer() == layer 
			&& line.getLength() > end*2/3 && line.getLength() < end*3/2) {
				if(this.relaxed || line.acceptsPoint(box, this instanceof FinderPatternDetector)) {
					line.addPoint(box);
					added = true;
					break;
				}
			}
			if(Rect.loopGuard != 0) break;
		}
		
		// A box that joins no open line starts a new line, weighted by the subclass score, which
		// goes into both the block list and the cache.
		if(!added) {
			double weight = (isPrimary) ? this.primaryScore() : this.secondaryScore();
			line = new TextLine(angle, bandWidth, box, isPrimary, weight, total, layer);
			blocks.add(line);
			cache.add(line);
		}		
		
		return line;
	}
	
	/**
	 * Closes cached lines that are not near anchor, so addBlock can no longer extend them; they
	 * stay in the block lists.
	 */
	public void removeInvalid(int anchor, boolean isPrimary) {
		ArrayList<TextLine> cache = (isPrimary) ? this.primaryCache : this.secondaryCache;
		TextLine line;
		
		for(int j = 0; j < cache.size(); j++) {
			line = cache.get(j);
			// The j-- keeps the index on the element that shifted into the removed slot.
			if(line != null && !line.isNear(anchor)) cache.remove(j--);
			if(Rect.loopGuard != 0) break;
		}
	}
	
	/**
	 * Both lists are replaced rather than edited, so a list fetched earlier through a getter keeps
	 * its dropped blocks.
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
	
	/**
	 * Actions 1 and 2 clear existing sub-lines first, and other actions add to them; each accepted
	 * pair is linked in both directions.
	 */
	public void connectBlocks(int action) {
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
		
		for(TextLine primary : this.primaryBlocks) {
			for(TextLine secondary : this.secondaryBlocks) {
				if(primary.canPair(secondary, action, this.threshold)) {
					primary.addSubLine(secondary);
					secondary.addSubLine(primary);
				}
				if(Rect.loopGuard != 0) break;
			}
			if(Rect.loopGuard != 0) break;
		}
		
		// For this subclass, a primary left without sub-lines is linked to itself.
		if(this instanceof Pdf417Decoder) {
			for(TextLine primary : this.primaryBlocks) {
				if(primary.getSubLines() == null) primary.addSubLine(primary);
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
		Detection pair, other;
		TextLine start, end, otherStart, otherEnd;
		
		// Each pair decodes itself against this scanner; a false result zeroes its hits, while a
		// thrown exception leaves the hits as they were.
		for(Detection candidate : this.pairs) {
			try {
				boolean resolved = candidate.decode(this);
				if (!resolved) candidate.setHits(0);
			} catch (Exception e) {}
			if(Rect.loopGuard != 0) break;
		}
		
		for(int i = 0; i < this.pairs.size(); i++) {
			pair = this.pairs.get(i);
			int hits = pair.getHits();
			if(hits != 0) {
				start = pair.getStartEdge();
				end = pair.getEndEdge();
				for(int j = 0; j < this.pairs.size(); j++) {
					other = this.pairs.get(j);
					if(pair != other) {
						int otherHits = other.getHits();
						if(otherHits != 0) {
							otherStart = other.getStartEdge();
							otherEnd = other.getEndEdge();
							// Among live pairs with identical edges, the one with fewer hits is
							// zeroed. On a tie the inner one (other) is zeroed.
							if(otherStart == start && otherEnd == end) {
								if(hits < otherHits) {
									pair.setHits(0);
								} else {
									other.setHits(0);
								}
							}
						}
					}
					if(Rect.loopGuard != 0) break;
				}
			}
			
			if(Rect.loopGuard != 0) break;
		}
		
		// Pairs with zero hits are dropped into a new list, so the surviving order is kept.
		ArrayList<Detection> kept = new ArrayList<Detection>();
		for(Detection candidate : this.pairs) {
			if(candidate.getHits() != 0) kept.add(candidate);
			if(Rect.loopGuard != 0) break;
		}
		this.pairs = kept;
	}
	
	/**
	 * Each integer becomes one character of the reading, so an empty list gives an empty reading.
	 */
	public Detection getPair(ArrayList<Integer> characters, TextLine primary, TextLine secondary) {
		String reading = "";
		int pos;
		Detection pair = null;
		
		for(int ii : characters) {
			pos = ii;
			reading += (char)pos;
			if(Rect.loopGuard != 0) break;
		}
		boolean missing = true;
		
		// Searches newest first for a pair joining the very same two line objects with a similar
		// reading; a match absorbs the reading, otherwise a new pair is made with the current
		// threshold.
		pos = this.pairs.size() - 1;
		for(int j = pos; j >= 0; j--) {
			pair = this.pairs.get(j);
			if(pair.getStartEdge() == primary && pair.getEndEdge() == secondary && pair.isSimilarTo(reading)) {
				pair.addReading(reading);
				missing = false;
				break;
			}
			if(Rect.loopGuard != 0) break;
		}
		
		if(missing) {
			pair = new Detection(reading, primary, secondary, this.threshold);
			this.pairs.add(pair);
		}
		
		return pair;
	}
	
	/**
	 * Losers are set to null in place rather than removed, so the indices stay valid while
	 * looping, and on equal hits the earlier pair of the two is the one nulled.
	 */
	public void removeDuplicates() {
		for(int k = 0; k < this.pairs.size(); k++) {
			Detection pair1 = this.pairs.get(k);
			if(pair1 != null) {
				for(int k1 = k + 1; k1 < this.pairs.size(); k1++) {
					Detection pair2 = this.pairs.get(k1);
					if(pair2 != null && pair1.getBounds().overlaps(pair2.getBounds())) {
						if(pair1.overlaps(pair2)) {
							if(pair1.getHits() > pair2.getHits()) {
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
