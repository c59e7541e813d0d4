/*
 * Corrects symbol errors in interleaved Reed-Solomon blocks over a 256-element field, whose
 * reduction polynomial the constructor picks by flag. For each block it forms syndromes and takes
 * the rank of their shifted matrix as the error count. It then solves for the error-locator
 * coefficients, searches every position for the locator's roots, and solves a power matrix of
 * those positions for the error values, which it XORs into data. All of these steps share matrix,
 * rowBuf, magnitudes, errorLocs and lastPos, so they must run in that order.
 */
package app.barcode;

public class ReedSolomonDecoder {
	private int[] baseOffsets;
	private int[] blockLengths;
	private int[] blockRepeats;
	private int fieldSize;
	private int maxIndex;
	private int primitivePoly;
	private int stride;
	private int workSize;
	private int[] expTable;
	private int[] logTable;
	private int[] positions;
	private int[] rowBuf;
	private int[] matrix;
	private int[] magnitudes;
	private int[] errorLocs;
	private int lastPos;
	
	public ReedSolomonDecoder (boolean dataMatrix) {
		// The three tables run in parallel by block index: start, length and the number of
		// interleaved blocks. Start plus length gives the symbols read per block, and length/2 is
		// the largest error count tried.
		this.baseOffsets = new int[] { 3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174, 102, 140, 92, 114, 144, 174, 136, 175, 163, 156, 5, 10, 16, 22, 32, 49 };
		this.blockLengths = new int[] { 5, 7, 10, 12, 14, 18, 20, 24, 28, 36, 42, 48, 56, 68, 42, 56, 36, 48, 56, 68, 56, 68, 62, 62, 7, 11, 14, 18, 24, 28 };
		this.blockRepeats = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 4, 4, 4, 4, 6, 6, 8, 10, 1, 1, 1, 1, 1, 1 };
		this.fieldSize = 256;
		this.maxIndex = 255;
		if(dataMatrix){
			this.primitivePoly = 301;
		}else{
			this.primitivePoly = 285;
		}
		this.stride = 37;
		this.workSize = 256;
		// expTable[e] holds alpha to the e for e from 0 to 254, and logTable is its inverse.
		// logTable[0] stays 0, so every user checks for zero before taking a log. A doubling that
		// passes 255 is reduced by XOR with the polynomial, so with 285 the value 128 becomes 256
		// ^ 285 = 29.
		this.expTable = new int[this.maxIndex];
		this.logTable = new int[this.fieldSize];
		int i = 0;
		do {
			this.logTable[i] = 0;
			i++;
		} while(i < this.fieldSize);
		int val = 1;
		for (int e = 0; e < this.maxIndex; e++) {
			this.expTable[e] = val;
			this.logTable[val] = e;
			val <<= 1;
			if (val >= this.fieldSize) {
				val ^= this.primitivePoly;
			}
		}
		this.positions = new int[this.workSize];
		this.rowBuf = new int[this.workSize];
		this.matrix = new int[this.stride * (this.stride + 10)];
		this.magnitudes = new int[this.stride];
		this.errorLocs = new int[this.stride];
	}
	
	public int decodeBlock (int[] data, int blockIdx) {
		int startPos = this.baseOffsets[blockIdx];
		int len = this.blockLengths[blockIdx];
		int rep = this.blockRepeats[blockIdx];
		int pos = startPos;
		int totalErrors = 0;
		for (int b = 0; b < rep; b++) {
			// From the ninth interleaved block on, each block is one symbol shorter.
			if (b == 8) {
				pos--;
			}
			this.lastPos = pos + len;
			// The symbols of block b sit at data[b], data[b + rep], data[b + 2*rep] and so on.
			this.buildSyndromes(data, this.lastPos, len / 2, rep, b);
			// The rank of the syndrome system is the error count; zero means the block needs no
			// change.
			int nErr = this.eliminate(len / 2);
			if (nErr > 0) {
				// Each failure below (a singular system, too few locator roots, or a rank short of
				// nErr) returns -1 at once, and blocks already fixed keep their changes.
				if (this.matrix[0] != 0) {
					this.solveMagnitudes(nErr);
					if ((this.findErrorLocations(nErr) != 0)) {
						this.buildMatrix(nErr);
						if ((this.eliminate(nErr) == nErr)) {
							this.solveMagnitudes(nErr);
							for (int i = 0; i < nErr; i++) {
								// Position p counts back from the block end, so for lastPos 26 an
								// error at p = 3 is symbol 23, at data[b + 23 * rep]; a stored 0
								// stands for position 255.
								int bytePos = b + (this.lastPos - ((this.errorLocs[i] != 0) ? this.errorLocs[i] : 255)) * rep;
								data[bytePos] ^= this.magnitudes[i];
							}
						} else {
							return -1;
						}
					} else {
						return -1;
					}
				} else {
					return -1;
				}
			}
			totalErrors += nErr;
		}
		return totalErrors;
	}
	
	/**
	 * Runs the same steps as decodeBlock for one block that is not interleaved, with the caller
	 * giving its start and length.
	 */
	public int decodeBlockAt (int[] data, int startPos, int len) {
		int rep = 1;
		int pos = startPos;
		int totalErrors = 0;
		for (int b = 0; b < rep; b++) {
			if (b == 8) {
				pos--;
			}
			this.lastPos = pos + len;
			this.buildSyndromes(data, this.lastPos, len / 2, rep, b);
			int nErr = this.eliminate(len / 2);
			if (nErr > 0) {
				if (this.matrix[0] != 0) {
					this.solveMagnitudes(nErr);
					if (this.findErrorLocations(nErr) != 0) {
						this.buildMatrix(nErr);
						if ((this.eliminate(nErr) == nErr)) {
							this.solveMagnitudes(nErr);
							for (int i = 0; i < nErr; i++) {
								int bytePos = b + (this.lastPos - ((this.errorLocs[i] != 0) ? this.errorLocs[i] : 255)) * rep;
								data[bytePos] ^= this.magnitudes[i];
							}
						} else {
							return -1;
						}
					} else {
						return -1;
					}
				} else {
					return -1;
				}
			}
			totalErrors += nErr;
		}
		return totalErrors;
	}
	
	/**
	 * Multiplies by adding logs mod 255; for 2 * 2 the logs 1 + 1 give expTable[2] = 4. A zero
	 * factor gives 0.
	 */
	private int gfMultiply (int a, int b) {
		if ((a != 0) && (b != 0)) {
			int sum = this.logTable[a] + this.logTable[b];
			if (sum >= this.maxIndex) {
				sum -= this.maxIndex;
			}
			return this.expTable[sum];
		}
		return 0;
	}
	
	/**
	 * Divides by subtracting logs mod 255; a zero operand, the divisor included, gives 0.
	 */
	private int gfDivide (int a, int b) {
		if ((a != 0) && (b != 0)) {
			int diff = this.logTable[a] - this.logTable[b];
			if (diff < 0) {
				diff += this.maxIndex;
			}
			if (diff >= this.maxIndex) {
				diff -= this.maxIndex;
			}
			return this.expTable[diff];
		}
		return 0;
	}
	
	/**
	 * Symbol i is weighted by alpha to the power len - i, so the last symbol sits at position 1,
	 * and syndrome s sums each symbol times alpha to the (s + 1)(len - i). positions keeps each
	 * term's running log, with 255 marking zero symbols that add nothing.
	 */
	private void buildSyndromes (int[] data, int len, int nSym, int rep, int offset) {
		for (int i = 0; i < len; i++) {
			int val = data[offset + i * rep];
			int logVal = (val != 0) ? this.logTable[val] : this.maxIndex;
			if (logVal != this.maxIndex) {
				logVal += len - i;
				if (logVal >= this.maxIndex) {
					logVal -= this.maxIndex;
				}
			}
			this.positions[i] = logVal;
		}
		for (int s = 0; s < nSym * 2; s++) {
			this.rowBuf[s] = 0;
			for (int i = 0; i < len; i++) {
				if (this.positions[i] != this.maxIndex) {
					this.rowBuf[s] ^= this.expTable[this.positions[i]];
					int pos = this.positions[i] + (len - i);
					this.positions[i] = (pos >= this.maxIndex) ? (pos - this.maxIndex) : pos;
				}
			}
		}
		// Each matrix row is the syndrome sequence shifted by one
		for (int r = 0; r < nSym; r++) {
			int base = r * this.stride;
			for (int c = 0; c <= nSym; c++) {
				this.matrix[base + c] = this.rowBuf[r + c];
			}
		}
	}
	
	/**
	 * Forward Gaussian elimination over the field on nSym rows, with the right-hand side in column
	 * nSym; subtraction is XOR. A column with no nonzero entry at or below the current row is
	 * skipped without using up a row, so the returned row count is the rank.
	 */
	private int eliminate (int nSym) {
		int row = 0;
		for (int col = 0; col < nSym; col++, row++) {
			boolean pivoted = true;
			if (this.matrix[col + row * this.stride] == 0) {
				int swapRow = row + 1;
				while (swapRow < nSym) {
					if (this.matrix[col + swapRow * this.stride] != 0) {
						for (int k = col; k <= nSym; k++) {
							int tmp = this.matrix[k + swapRow * this.stride];
							this.matrix[k + swapRow * this.stride] = this.matrix[k + row * this.stride];
							this.matrix[k + row * this.stride] = tmp;
						}
						break;
					}
					swapRow++;
				}
				if (swapRow == nSym) {
					row--;
					pivoted = false;
				}
			}
			if (pivoted) {
				for (int r = row + 1; r < nSym; r++) {
					if (this.matrix[col + r * this.stride] == 0) {
						continue;
					}
					int factor = this.gfDivide(this.matrix[col + r * this.stride], this.matrix[col + row * this.stride]);
					this.matrix[col + r * this.stride] = 0;
					for (int k = col + 1; k <= nSym; k++) {
						this.matrix[k + r * this.stride] ^= this.gfMultiply(factor, this.matrix[k + row * this.stride]);
					}
				}
			}
		}
		return row;
	}
	
	/**
	 * Back substitution on the upper-triangular nErr by nErr system left by eliminate, with column
	 * nErr as the right-hand side; the answers go into magnitudes.
	 */
	private void solveMagnitudes (int nErr) {
		for (int r = nErr - 1; r >= 0; r--) {
			int val = this.matrix[nErr + r * this.stride];
			for (int c = nErr - 1; c > r; c--) {
				val ^= this.gfMultiply(this.magnitudes[c], this.matrix[c + r * this.stride]);
			}
			this.magnitudes[r] = this.gfDivide(val, this.matrix[r + r * this.stride]);
		}
	}
	
	private int findErrorLocations (int nErm) {
		int count = 0;
		int[] exps = new int[this.stride];
		for (int i = 0; i < nErm; i++) {
			// magnitudes[nErm - 1 - i] holds the locator coefficient of x^(i + 1). A zero
			// coefficient has no log: 255 (maxIndex) marks it, and its term adds nothing.
			exps[i] = (this.magnitudes[nErm - 1 - i] != 0) ? this.logTable[this.magnitudes[nErm - 1 - i]] : this.maxIndex;
		}
		// Each step subtracts (i + 1) from term i's log, so at position pos the sum is the locator
		// evaluated at alpha to -pos, and a zero sum marks an error there. Finding fewer than nErm
		// roots by lastPos returns 0.
		for (int pos = 1; pos <= this.lastPos; pos++) {
			int sum = 1;
			for (int i = 0; i < nErm; i++) {
				if (exps[i] == this.maxIndex) {
					continue;
				}
				exps[i] -= i + 1;
				if (exps[i] < 0) {
					exps[i] += 255;
				}
				sum ^= this.expTable[exps[i]];
			}
			if (sum == 0) {
				this.errorLocs[count] = (pos < 255) ? pos : 0;
				count++;
				if (count >= nErm) {
					break;
				}
			}
		}
		return (count < nErm) ? 0 : 1;
	}
	
	/**
	 * Row r, column c holds alpha to the (r + 1) times error location c, with syndrome r as the
	 * right-hand side in column nErr; cur steps by the location mod 255 to move to the next row.
	 */
	private void buildMatrix (int nErr) {
		int[] step = new int[this.stride];
		int[] cur = new int[this.stride];
		for (int i = 0; i < nErr; i++) {
			step[i] = cur[i] = this.errorLocs[i];
		}
		for (int r = 0; r < nErr; r++) {
			int c;
			for (c = 0; c < nErr; c++) {
				this.matrix[c + r * this.stride] = this.expTable[cur[c]];
				if ((cur[c] += step[c]) > 254) {
					cur[c] -= 255;
				}
			}
			this.matrix[c + r * this.stride] = this.rowBuf[r];
		}
	}
}
