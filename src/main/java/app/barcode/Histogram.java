/*
 * Accumulates a 256-bin intensity histogram that callers fill directly through the public array,
 * then derives statistics from it once, on demand. computeStats caches the weighted mean, the
 * largest bin count and the first two non-empty bins behind the computed flag, so the array must
 * be filled before the first stats call. getCandidates and snapToMidpoint turn those cached
 * statistics into threshold values.
 */
package app.barcode;

import java.util.ArrayList;

public class Histogram {
	
	private boolean computed = false;
	private int lowPeak = 0, highPeak = 0;
	/**
	 * The mean stays 128 when every bin is zero, because computeStats only overwrites it when the
	 * total count is positive.
	 */
	private int peakCount = 0, mean = 128;
	private long maxCount;
	public long[] histogram = new long[256];
	
	public boolean isComputed() {
		return this.computed;
	}
	
	public boolean isBimodal() {
		return (this.computed && this.peakCount == 2);
	}
	
	/**
	 * With exactly two non-empty bins, a threshold not strictly between them moves to their
	 * integer midpoint: bins 40 and 200 with threshold 250 give 120.
	 */
	public int snapToMidpoint(int threshold) {
		if(!this.isBimodal()) return threshold;
		if(threshold > this.lowPeak && threshold < this.highPeak) return threshold;
		return (this.lowPeak + this.highPeak)/2;
	}
	
	public void computeStats() {
		if(!this.computed) {
			this.peakCount = 0;
			this.maxCount = -1;
			long sum = 0, count = 0;
			for(int j = 0; j < 256; j++) {
				if(this.histogram[j] != 0) {
					this.peakCount++;
					if(this.peakCount == 1) this.lowPeak = j;
					if(this.peakCount == 2) this.highPeak = j;
					if(this.histogram[j] > this.maxCount) this.maxCount = this.histogram[j];
					sum += j * this.histogram[j];
					count += this.histogram[j];
				}
				if(Rect.loopGuard != 0) break;
			}
			if(count > 0) this.mean = (int)(sum / count);
			this.computed = true;
		}
	}
	
	public int getMean() {
		if(!this.computed) this.computeStats();
		return this.mean;
	}
	
	public int[] getCandidates() {
		if(!this.computed) this.computeStats();
		ArrayList<Integer> cands = new ArrayList<Integer>();
		// A bin qualifies only if its count exceeds maxCount/1024, so a largest bin of 5000 gives
		// a cutoff of 4.
		long threshold = this.maxCount / 1024L;
		
		if(hasBinAbove(this.mean, 128, threshold)) {
			cands.add(this.mean);
		}
		// Candidate levels step out from 128 in 16s, from 144 and 112 to 240 and 16, and each is
		// kept only if its own 16-wide band qualifies.
		for(int j = 1; j < 8; j++) {
			if(hasBinAbove(128 + j * 16, 128 + (j-1) * 16, threshold)) {
				cands.add(128 + j * 16);
			}
			if(hasBinAbove(128 - j * 16, 128 - (j-1) * 16, threshold)) {
				cands.add(128 - j * 16);
			}
			if(Rect.loopGuard != 0) break;
		}
		
		int[] candidates = new int[cands.size()];
		int k = 0;
		for(int ii : cands) {
			candidates[k++] = ii;
			if(Rect.loopGuard != 0) break;
		}
		return candidates;
	}
	
	/**
	 * Scans the bins strictly past end up to and including start; when start equals end nothing is
	 * scanned, so a mean of exactly 128 is never a candidate.
	 */
	private boolean hasBinAbove(int start, int end, long count) {
		if(start > end) {
			for(int j = end + 1; j <= start; j++) {
				if(this.histogram[j] > count) {
					return true;					
				}
				if(Rect.loopGuard != 0) break;
			}
		} else {
			for(int j = end - 1; j >= start; j--) {
				if(this.histogram[j] > count) {
					return true;					
				}
				if(Rect.loopGuard != 0) break;
			}
		}
		return false;
	}
}
