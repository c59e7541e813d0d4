/*
 * Decodes an ECC 200 matrix symbol from a two-dimensional byte image, given the four corner points
 * of its outline. buildGrid samples a line just inside each edge for every candidate size, which
 * yields a size index and an orientation. It then cuts the outline into one GridSampler per data
 * region. tryDecode refines the samplers' corners and passes each cell's refined corners on to its
 * neighbours. It then builds the codeword placement map for that size, once, into a static cache
 * shared by every instance, reads and error-corrects the codewords, and decodes them into text.
 * Callers construct the reader, call tryDecode, read text when it returns true, then call release.
 */
package app.barcode;

public class AztecCodeReader
{
	public PointSet source;
	/**
	 * Taken from source.bounds(); scoreEdges subtracts its left and top from image coordinates and
	 * skips points outside its width and height.
	 */
	public Rect region;
	/**
	 * Indexed grid[regionColumn][regionRow]; filled by buildGrid.
	 */
	public GridSampler[][] grid;
	/**
	 * Read as image[x][y] in coordinates relative to region; scoreEdges counts only entries equal
	 * to zero.
	 */
	public byte[][] image;
	/**
	 * Index of the source corner that buildGrid treats as corner 0 of the symbol, kept in 0 to 3.
	 */
	public int orientation;
	/**
	 * Selects the square or rectangular size tables in buildGrid and how scoreEdges insets its
	 * sample lines.
	 */
	public boolean square;
	public String text;

	/**
	 * Only keeps references; no sampling happens until tryDecode.
	 */
	public AztecCodeReader(PointSet quad, byte[][] image, boolean square)
	{
		source = quad;
		region = quad.bounds();
		this.image = image;
		this.square = square;
	}

	/**
	 * Calls release on every sampler before dropping it. The static placement cache is kept for
	 * later readers, so a released reader cannot decode again.
	 */
	public void release()
	{
		image = null;

		if (grid != null)
		{

			for (int i = 0; i < grid.length; i++)
			{

				for (int j = 0; j < grid[0].length; j++)
				{
					grid[i][j].release();
					grid[i][j] = null;
				}
			}
		}

		grid = null;
		source = null;
		region = null;
		text = null;
		errorCorrector = null;
	}

	/**
	 * Decoding states for decodeBits; only their distinctness matters.
	 */
	private static int MODE_ASCII = 0;
	private static int MODE_C40 = 1;
	private static int MODE_TEXT = 2;
	private static int MODE_X12 = 3;
	private static int MODE_EDIFACT = 4;
	private static int MODE_BASE256 = 5;

	public boolean tryDecode()
	{ // returns true if successful

		// The returned index selects a row in every per-size table below, and grid is filled as a
		// side effect.
		int size = buildGrid();
		
		if (size == -1)
			return false;

		// Module rows and columns of a single data region, not of the whole symbol.
		int moduleCols = gridSteps[size][1];
		int moduleRows = gridSteps[size][0];
		// Rough pixel length of one module, truncated to an int: if the first cell's corners 0 and
		// 1 are 100 pixels apart on their longer axis and moduleCols is 10, this gives 10.
		int moduleSize = (int) Math.max(Math.abs(grid[0][0].corners[0].x - grid[0][0].corners[1].x), Math.abs(grid[0][0].corners[0].y - grid[0][0].corners[1].y)) / moduleCols;

		// Each cell's refined corners are copied into the cells still to come, so neighbouring
		// regions start from the same shared corner. The copies are: corner 2 goes to corner 3 of
		// the next cell in j, to corner 1 of the next in i, and to corner 0 of the diagonal one.
		// Cells in the first row and column also pass corners 1 and 3 on as corner 0.
		for (int i = 0; i < grid.length; i++)
		{

			for (int j = 0; j < grid[i].length; j++)
			{
				GridSampler sampler = grid[i][j];
				sampler.adjustCorners(moduleCols, moduleRows, moduleSize);

				if (i < grid.length - 1 && j < grid[0].length - 1)
				{
					grid[i + 1][j + 1].corners[0].x = sampler.corners[2].x;
					grid[i + 1][j + 1].corners[0].y = sampler.corners[2].y;

					if (i == 0)
					{
						grid[0][j + 1].corners[0].x = sampler.corners[1].x;
						grid[0][j + 1].corners[0].y = sampler.corners[1].y;
					}

					if (j == 0)
					{
						grid[i + 1][0].corners[0].x = sampler.corners[3].x;
						grid[i + 1][0].corners[0].y = sampler.corners[3].y;
					}
				}

				if (j < grid[0].length - 1)
				{
					grid[i][j + 1].corners[3].x = sampler.corners[2].x;
					grid[i][j + 1].corners[3].y = sampler.corners[2].y;
				}

				if (i < grid.length - 1)
				{
					grid[i + 1][j].corners[1].x = sampler.corners[2].x;
					grid[i + 1][j].corners[1].y = sampler.corners[2].y;
				}
			}
		}

		// Size of the mapping matrix; placeCodewords and readCodewords both read rows and cols, so
		// they must be set first.
		cols = dimensions[size][1];
		rows = dimensions[size][0];

		// Runs only after every cell's corners have settled, with each value of the flag.
		for (int i = 0; i < grid.length; i++)
		{

			for (int j = 0; j < grid[0].length; j++)
			{
				GridSampler sampler = grid[i][j];
				sampler.scanTiming(true, moduleCols, moduleRows);
				sampler.scanTiming(false, moduleCols, moduleRows);
			}
		}

		cols = dimensions[size][1];
		rows = dimensions[size][0];

		// The placement map depends only on the size, so it is computed once per size for all
		// readers.
		if (patternCache[size] == null)
		{
			placeCodewords(size);
		}

		if (errorCorrector == null)
		{
			errorCorrector = new ReedSolomonDecoder(true);
		}

		// A negative result from decodeBlock counts as failure. The codewords are then read again
		// from the samplers and decoded once more, and a second failure ends the attempt.
		int[] codewords = readCodewords(size, moduleCols, moduleRows);

		if (errorCorrector.decodeBlock(codewords, size) < 0)
		{
			codewords = readCodewords(size, moduleCols, moduleRows);

			if (errorCorrector.decodeBlock(codewords, size) < 0)
			{
				return false;
			}
		}

		// Fills text; false is never returned after this point.
		decodeBits(size, codewords);

		return true;
	}

	/**
	 * Created on the first tryDecode and reused after that.
	 */
	private ReedSolomonDecoder errorCorrector;

	/**
	 * Gathers module bits into codewords by following the cached placement map. Each module is
	 * sampled by the region cell that contains it, at its row and column within that region.
	 */
	private int[] readCodewords(int size, int moduleCols, int moduleRows)
	{
		int[] codewords = new int[codewordCounts[size]];

		for (int row = 0; row < rows; row++)
		{

			for (int col = 0; col < cols; col++)
			{
				// The map is stored upside down relative to sampler rows, so the row is mirrored.
				short placement = patternCache[size][rows - row - 1][col];

				// Value 0 marks an unassigned module and 1 a fixed filler module. Because
				// codewords are numbered from 1, every real entry is at least 11.
				if (placement != 0 && placement != 1)
				{
					int codeword = placement / 10;
					int bit = placement % 10;

					if (grid[col / moduleCols][row / moduleRows].index_points(row % moduleRows, col % moduleCols, moduleCols, moduleRows) == 1)
					{
						// An entry of 237 means codeword 23, bit 7, so 0x100 >> 7 = 2 is set in
						// codewords[22]; bit 1 gives 0x80, the highest bit.
						codewords[codeword - 1] |= 0x100 >> bit;
					}
				}
			}
		}

		return codewords;
	}

	/**
	 * Entries 1 and 0 are appended for a leading 236 or 237, and entry 2 is appended at the end
	 * after either one.
	 */
	private static final String[] SPECIAL_STRINGS = { "", "", "", };

	/**
	 * Walks the data codewords as a state machine over the encodation modes and stores the result
	 * in text. Branches advance i themselves to consume the extra codewords they need.
	 */
	private void decodeBits(int size, int[] codewords)
	{
		// Data codewords only, with the error correction ones excluded. For size 23 this is 156 *
		// 10 = 1560, reduced to 1558.
		int count = dataPerBlock[size] * blockCounts[size];

		if (size == 23)
		{
			count -= 2;
		}

		String decoded = "";
		int mode = MODE_ASCII;
		int shift = -1;
		int upperShift = 0;
		boolean macro = false;

		for (int i = 0; i < count; i++)
		{
			int codeword = codewords[i];

			// A C40, Text or X12 triple needs a pair of codewords, so a lone last codeword is read
			// as ASCII, and the same goes for EDIFACT's last two.
			if ((mode == MODE_ASCII) || (mode == MODE_C40 && i == count - 1) || (mode == MODE_TEXT && i == count - 1) || (mode == MODE_X12 && i == count - 1) || (mode == MODE_EDIFACT && i >= count - 2))
			{

				// Values 1 to 128 give the character one lower, so 66 decodes to 'A'.
				if (codeword > 0 && codeword <= 128)
				{
					decoded += (char) (codeword - 1);

				}
				else if (codeword == 129)
				{
					// 129 ends the data; anything after it is ignored.
					break;

				}
				else if (codeword >= 130 && codeword <= 229)
				{
					// Digit pairs: 142 gives pair 12 and appends "12".
					int pair = (codeword - 130);
					decoded += (char) (48 + pair / 10);
					decoded += (char) (48 + pair % 10);
				}
				else if (codeword == 230)
				{
					mode = MODE_C40;
					shift = -1;
				}
				else if (codeword == 231)
				{
					mode = MODE_BASE256;
				}
				else if (codeword == 232)
				{
					decoded += (char) codeword;
				}
				else if (codeword == 233)
				{
					// The three codewords that follow are skipped.
					i += 3;
				}
				else if (codeword == 234)
				{
					decoded += (char) codeword;
				}
				else if (codeword == 235)
				{
					// Upper shift: the next codeword plus 127 becomes one character, so 66 gives
					// 193.
					i++;
					int next = codewords[i];
					decoded += (char) (next + 127);
				}
				else if (codeword == 236)
				{

					// Honoured only as the very first codeword; elsewhere it is dropped.
					if (i == 0)
					{
						decoded += SPECIAL_STRINGS[1];
						macro = true;
					}
				}
				else if (codeword == 237)
				{

					if (i == 0)
					{
						decoded += SPECIAL_STRINGS[0];
						macro = true;
					}
				}
				else if (codeword == 238)
				{
					mode = MODE_X12;
				}
				else if (codeword == 239)
				{
					mode = MODE_TEXT;
					shift = -1;
				}
				else if (codeword == 240)
				{
					mode = MODE_EDIFACT;
				}
				else if (codeword == 241)
				{
					// Appends 241 itself, then one to three following codewords as characters. A
					// second one is read when the first is 128 or more, and a third when it is 192
					// or more.
					decoded += (char) codeword;
					i++;
					int eci1 = codewords[i];
					decoded += (char) eci1;

					if (eci1 >= 128)
					{
						i++;
						int eci2 = codewords[i];
						decoded += (char) eci2;

						if (eci1 >= 192)
						{
							i++;
							int eci3 = codewords[i];
							decoded += (char) eci3;
						}
					}
				}
			}
			else if (mode == MODE_C40 || mode == MODE_TEXT)
			{
				// C40 uses capitals as its basic set and lowercase in shift 3; Text swaps the two.
				int basic = (mode == MODE_C40) ? 'A' : 'a';
				int shift3 = (mode == MODE_C40) ? 'a' : 'A';

				if (codeword == 254)
				{
					mode = MODE_ASCII;
				}
				else
				{
					i++;
					// Two codewords hold three base-40 values. For 91 and 11, packed is 23306,
					// which splits into 14, 22 and 26; in C40 these give "AIM".
					int packed = codeword * 256 + codewords[i] - 1;
					int[] triple = {

					packed / 40 / 40, packed / 40 % 40, packed % 40, };

					for (int k = 0; k < 3; k++)
					{
						int v = triple[k];
						// shift is declared outside the loop, so a shift value at the end of one
						// pair applies to the first value of the next pair.
						if (shift == -1)
						{

							// Values 0 to 2 select a shift set for the next value only, 3 is a
							// space, and 4 to 13 are digits (4 + 44 = '0'). The rest map onto the
							// basic set starting at 14.
							if (v <= 2)
							{
								shift = v;
							}
							else if (v == 3)
							{
								decoded += (char) (' ' + upperShift);
								upperShift = 0;
							}
							else if (v >= 4 && v <= 13)
							{
								decoded += (char) (v + 44 + upperShift);
								upperShift = 0;
							}
							else
							{
								decoded += (char) (v + basic - 14 + upperShift);
								upperShift = 0;
							}
						}
						else if (shift == 0)
						{
							decoded += (char) (v + upperShift);
							shift = -1;
							upperShift = 0;
						}
						else if (shift == 1)
						{

							// Shift 1 maps 0-14 to '!'..'/', 15-21 to ':'..'@' and 22-26 to
							// '['..'_'. 30 adds 128 to the next character, while 27 clears that
							// pending 128.
							if (v <= 14)
							{
								decoded += (char) (33 + v + upperShift);
								upperShift = 0;
							}
							else if (v <= 21)
							{
								decoded += (char) (43 + v + upperShift);
								upperShift = 0;
							}
							else if (v <= 26)
							{
								decoded += (char) (69 + v + upperShift);
								upperShift = 0;
							}
							else if (v == 27)
							{
								upperShift = 0;
							}
							else if (v == 30)
							{
								upperShift = 128;
							}

							shift = -1;
						}
						else if (shift == 2)
						{

							if (v == 0)
							{
								decoded += (char) (96 + upperShift);
							}
							else if (v <= 26)
							{
								// 1 to 26 map onto the shift-3 letters, so in C40 a 1 gives 'a'.
								decoded += (char) (shift3 - 1 + v + upperShift);
							}
							else
							{
								// 27 to 31 are { | } ~ and DEL
								decoded += (char) (v + 96 + upperShift);
							}

							upperShift = 0;
							shift = -1;
						}
					}
				}
			}
			else if (mode == MODE_X12)
			{

				if (codeword == 254)
				{
					mode = MODE_ASCII;
				}
				else
				{
					i++;
					// Same pair packing as C40.
					int packed = codeword * 256 + codewords[i] - 1;
					int[] triple = { packed / 40 / 40, packed / 40 % 40, packed % 40, };
					for (int k = 0; k < 3; k++)
					{

						// 0 to 3 are CR, '*', '>' and space, 4 to 13 are digits, and 14 and up are
						// capitals (14 + 51 = 'A').
						if (triple[k] == 0)
							decoded += "\r";
						else if (triple[k] == 1)
							decoded += "*";
						else if (triple[k] == 2)
							decoded += ">";
						else if (triple[k] == 3)
							decoded += " ";
						else if (triple[k] <= 13)
							decoded += (char) (triple[k] + 44);
						else
							decoded += (char) (triple[k] + 51);
					}
				}
			}
			else if (mode == MODE_EDIFACT)
			{
				// Three codewords carry four 6-bit values. A value of 31 returns to ASCII at once,
				// and the rest of the current codeword's bits are dropped.
				int value = codeword >> 2;

				if (value == 31)
				{
					mode = MODE_ASCII;
				}
				else
				{
					// Values up to 31 get 64 added, so 1 gives 'A'; 32 to 63 are used as they are.
					decoded += (value <= 31) ? (char) (value + 64) : (char) value;
					i++;
					int second = codewords[i];
					// The low 2 bits of the first codeword followed by the high 4 bits of the
					// second.
					value = (codeword & 3) * 16 + (second >> 4);

					if (value == 31)
					{
						mode = MODE_ASCII;
					}
					else
					{
						decoded += (value <= 31) ? (char) (value + 64) : (char) value;
						i++;
						int third = codewords[i];
						value = (second & 0xf) * 4 + (third >> 6);

						if (value == 31)
						{
							mode = MODE_ASCII;
						}
						else
						{
							decoded += (value <= 31) ? (char) (value + 64) : (char) value;
							value = third & 63;

							if (value == 31)
							{
								mode = MODE_ASCII;
							}
							else
							{
								decoded += (value <= 31) ? (char) (value + 64) : (char) value;
							}
						}
					}
				}
			}
			else if (mode == MODE_BASE256)
			{
				// Removes the position-based offset: with 1-based position p = i + 1, the offset
				// is 149 * p % 255 + 1. At p = 1 this is 150, so a codeword of 160 gives 10, and a
				// negative result wraps by 256.
				int value = codeword - (((149 * ((i + 1)) % 255) + 1));

				if (value < 0)
				{
					value += 256;
				}

				int length = value;

				// A length of 0 means the field runs to the end of the data codewords.
				if (length == 0)
				{
					length = count - i - 1;
				}
				else if (length >= 250)
				{
					// Two-byte length: a first value of 251 and a second of 4 give (251 - 249) *
					// 250 + 4 = 504.
					i++;
					value = codewords[i] - (((149 * ((i + 1)) % 255) + 1));

					if (value < 0)
					{
						value += 256;
					}

					length = (length - 249) * 250 + value;
				}

				int end = i + length;

				// Data bytes follow the length, each decoded with its own 1-based position i + 2.
				// The loop leaves i on the last byte, so the outer i++ moves past it.
				for (; i < end; i++)
				{
					value = codewords[i + 1] - (((149 * ((i + 2)) % 255) + 1));

					if (value < 0)
					{
						value += 256;
					}

					decoded += (char) value;
				}

				// Base 256 always returns to ASCII after one field.
				mode = MODE_ASCII;
			}
		}

		if (macro)
		{
			decoded += SPECIAL_STRINGS[2];
		}

		text = decoded;
	}

	/**
	 * Indexed by size; each entry is rows x cols once built. The values are 0 for unassigned, 1
	 * for filler, and otherwise 10 * codeword + bit.
	 */
	private static short[][][] patternCache;

	/**
	 * Fills the map by walking diagonals: a sweep up and to the right, then one down and to the
	 * left. Each placement drops an eight-module codeword whose lowest-right module sits at (row,
	 * col). Codewords are numbered from 1 in placement order.
	 */
	private void placeCodewords(int size)
	{
		patternCache[size] = new short[rows][];

		for (int i = 0; i < rows; i++)
		{
			patternCache[size][i] = new short[cols];
		}

		int codeword = 1;
		int row = 4;
		int col = 0;

		for (;;)
		{

			// The four corner shapes are placed when the walk reaches a fixed point, chosen by
			// rows and by cols % 4 and cols % 8. Each one takes the next codeword number.
			if (row == rows && col == 0)
			{
				placeCorner1(size, codeword++);
			}

			if (row == rows - 2 && col == 0 && (cols % 4) != 0)
			{
				placeCorner2(size, codeword++);
			}

			if (row == rows - 2 && col == 0 && (cols % 8) == 4)
			{
				placeCorner3(size, codeword++);
			}

			if (row == rows + 4 && col == 2 && (cols % 8) == 0)
			{
				placeCorner4(size, codeword++);
			}

			for (;;)
			{

				// Only in-range, still empty anchors are used, so a sweep may step outside the
				// matrix without placing anything.
				if (row < rows && col >= 0 && patternCache[size][row][col] == 0)
				{
					placeCodeword(size, row, col, codeword++);
				}

				row -= 2;
				col += 2;
				if (!(row >= 0 && col < cols))
				{
					break;
				}
			}

			// Moves the walk to the start of the next, downward diagonal.
			row++;
			col += 3;

			for (;;)
			{

				if (row >= 0 && col < cols && patternCache[size][row][col] == 0)
				{
					placeCodeword(size, row, col, codeword++);
				}

				row += 2;
				col -= 2;
				if (!(row < rows && col >= 0))
				{
					break;
				}
			}

			row += 3;
			col++;

			// The walk ends once both coordinates have passed the far edges.
			if (row >= rows && col >= cols)
			{
				break;
			}
		}

		// When the walk leaves the bottom-right module empty, it and the module diagonally
		// above-left of it become filler.
		if (patternCache[size][rows - 1][cols - 1] == 0)
		{
			patternCache[size][rows - 1][cols - 1] = 1;
			patternCache[size][rows - 2][cols - 2] = 1;
		}
	}

	/**
	 * Wraps negative coordinates onto the opposite edge. For rows = 8, row -1 becomes 7 and col
	 * moves by 4 - 12 % 8 = 0. For rows = 10, col moves by 4 - 14 % 8 = -2.
	 */
	private void setModule(int size, int row, int col, int codeword, int bit)
	{

		if (row < 0)
		{
			row += rows;
			col += 4 - ((rows + 4) % 8);
		}

		if (col < 0)
		{
			col += cols;
			row += 4 - ((cols + 4) % 8);
		}

		patternCache[size][row][col] = (short) (10 * codeword + bit);
	}

	/**
	 * Bit 1, the most significant, goes two up and two left of the anchor, and bit 8 goes on the
	 * anchor itself.
	 */
	private void placeCodeword(int size, int row, int col, int codeword)
	{
		setModule(size, row - 2, col - 2, codeword, 1);
		setModule(size, row - 2, col - 1, codeword, 2);
		setModule(size, row - 1, col - 2, codeword, 3);
		setModule(size, row - 1, col - 1, codeword, 4);
		setModule(size, row - 1, col - 0, codeword, 5);
		setModule(size, row - 0, col - 2, codeword, 6);
		setModule(size, row - 0, col - 1, codeword, 7);
		setModule(size, row - 0, col - 0, codeword, 8);
	}

	/**
	 * The corner shapes spread one codeword over the bottom-left and the top-right corners,
	 * leaning on the same bit numbering.
	 */
	private void placeCorner1(int size, int codeword)
	{
		setModule(size, rows - 1, 0, codeword, 1);
		setModule(size, rows - 1, 1, codeword, 2);
		setModule(size, rows - 1, 2, codeword, 3);
		setModule(size, 0, cols - 2, codeword, 4);
		setModule(size, 0, cols - 1, codeword, 5);
		setModule(size, 1, cols - 1, codeword, 6);
		setModule(size, 2, cols - 1, codeword, 7);
		setModule(size, 3, cols - 1, codeword, 8);
	}

	private void placeCorner2(int size, int codeword)
	{
		setModule(size, rows - 3, 0, codeword, 1);
		setModule(size, rows - 2, 0, codeword, 2);
		setModule(size, rows - 1, 0, codeword, 3);
		setModule(size, 0, cols - 4, codeword, 4);
		setModule(size, 0, cols - 3, codeword, 5);
		setModule(size, 0, cols - 2, codeword, 6);
		setModule(size, 0, cols - 1, codeword, 7);
		setModule(size, 1, cols - 1, codeword, 8);
	}

	private void placeCorner3(int size, int codeword)
	{
		setModule(size, rows - 3, 0, codeword, 1);
		setModule(size, rows - 2, 0, codeword, 2);
		setModule(size, rows - 1, 0, codeword, 3);
		setModule(size, 0, cols - 2, codeword, 4);
		setModule(size, 0, cols - 1, codeword, 5);
		setModule(size, 1, cols - 1, codeword, 6);
		setModule(size, 2, cols - 1, codeword, 7);
		setModule(size, 3, cols - 1, codeword, 8);
	}

	private void placeCorner4(int size, int codeword)
	{
		setModule(size, rows - 1, 0, codeword, 1);
		setModule(size, rows - 1, cols - 1, codeword, 2);
		setModule(size, 0, cols - 3, codeword, 3);
		setModule(size, 0, cols - 2, codeword, 4);
		setModule(size, 0, cols - 1, codeword, 5);
		setModule(size, 1, cols - 3, codeword, 6);
		setModule(size, 1, cols - 2, codeword, 7);
		setModule(size, 1, cols - 1, codeword, 8);
	}

	/**
	 * Mapping-matrix size for the current size, set by tryDecode.
	 */
	private int rows;
	private int cols;

	/**
	 * Scores how well each candidate module count fits a timing pattern along the edge from-to. It
	 * samples that many evenly spaced points on a line set slightly inward from the edge. A value
	 * of 0 means the size was skipped or the line is uniform.
	 */
	private int[] scoreEdges(int from, int to, int[] sizes)
	{
		int[] scores = new int[sizes.length];
		// Corner indices wrap modulo 4, so the opposite of corner 3 is 1.
		int fromOpposite = from + 2;
		if (fromOpposite >= 4)
			fromOpposite -= 4;
		int toOpposite = to + 2;
		if (toOpposite >= 4)
			toOpposite -= 4;
		int fromDx, fromDy, toDx, toDy;

		if (square)
		{
			// For square symbols the inset at each end runs along the diagonal toward the opposite
			// corner, using half its length.
			fromDx = (source.xs[fromOpposite] - source.xs[from]) / 2;
			fromDy = (source.ys[fromOpposite] - source.ys[from]) / 2;
			toDx = (source.xs[toOpposite] - source.xs[to]) / 2;
			toDy = (source.ys[toOpposite] - source.ys[to]) / 2;
		}
		else
		{
			int dx = (source.xs[from] - source.xs[to]) / 2;
			int dy = (source.ys[from] - source.ys[to]) / 2;
			// For other shapes the inset is built by turning the half-edge vector. For an edge
			// from (0,0) to (L,0) this gives (L/2, L/2) at the start and (-L/2, L/2) at the end.
			fromDx = -dx + dy;
			fromDy = -dx - dy;
			toDx = +dx + dy;
			toDy = -dx + dy;
		}

		int edge = distance(from, to);
		int startX, startY, endX, endY;

		for (int i = 0; i < sizes.length; i++)
		{
			int modules = sizes[i];

			// rectangularWidths is not in ascending order, so a size too fine for the edge skips only itself
			if (edge < 2 * modules)
				continue;

			// Dividing the half-diagonal by the module count moves each end about half a module
			// inward.
			startX = source.xs[from] + fromDx / modules;
			startY = source.ys[from] + fromDy / modules;
			endX = source.xs[to] + toDx / modules;
			endY = source.ys[to] + toDy / modules;

			int even = 0, odd = 0;

			for (int k = 0; k < sizes[i]; k++)
			{
				// Point k lies k / (modules - 1) of the way along the line; points outside region
				// are ignored.
				int x = startX + (((endX - startX) * k) / (modules - 1)) - region.left;

				if (x < 0 || x >= region.width)
					continue;

				int y = startY + (((endY - startY) * k) / (modules - 1)) - region.top;

				if (y < 0 || y >= region.height)
					continue;

				if (image[x][y] != 0)
					continue;

				if (k % 2 == 0)
				{
					even++;
				}
				else
				{
					odd++;
				}
			}

			// A perfect alternation scores near 100: with 10 modules, 5 zeros at even steps and
			// none at odd ones give 200 * 5 / 10 = 100. An all-zero line gives 0.
			scores[i] = 200 * Math.abs(even - odd) / modules;
		}

		return scores;
	}

	/**
	 * Wraps each index once into 0 to 3 and returns the truncated Euclidean length, so corners at
	 * (0,0) and (3,4) give 5.
	 */
	private int distance(int a, int b)
	{

		if (a < 0)
		{
			a += 4;
		}

		if (a > 3)
		{
			a -= 4;
		}

		if (b < 0)
		{
			b += 4;
		}

		if (b > 3)
		{
			b -= 4;
		}

		int dx = source.xs[a] - source.xs[b];
		int dy = source.ys[a] - source.ys[b];

		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Number of size indices; every per-size table has this many rows.
	 */
	private static int sizeCount = 30;

	// ECC 200 symbol sizes: the 24 square ones, 10x10 to 144x144, then 8x18, 8x32, 12x26, 12x36,
	// 16x36 and 16x48. Rows and columns of the mapping matrix (the symbol without its finder and
	// timing patterns):
	private int[][] dimensions = new int[][] {
		{ 8, 8 }, { 10, 10 }, { 12, 12 }, { 14, 14 }, { 16, 16 }, { 18, 18 }, { 20, 20 }, { 22, 22 },
		{ 24, 24 }, { 28, 28 }, { 32, 32 }, { 36, 36 }, { 40, 40 }, { 44, 44 }, { 48, 48 }, { 56, 56 },
		{ 64, 64 }, { 72, 72 }, { 80, 80 }, { 88, 88 }, { 96, 96 }, { 108, 108 }, { 120, 120 },
		{ 132, 132 }, { 6, 16 }, { 6, 28 }, { 10, 24 }, { 10, 32 }, { 14, 32 }, { 14, 44 },
	};
	// rows and columns of one data region
	private int[][] gridSteps = new int[][] {
		{ 8, 8 }, { 10, 10 }, { 12, 12 }, { 14, 14 }, { 16, 16 }, { 18, 18 }, { 20, 20 }, { 22, 22 },
		{ 24, 24 }, { 14, 14 }, { 16, 16 }, { 18, 18 }, { 20, 20 }, { 22, 22 }, { 24, 24 }, { 14, 14 },
		{ 16, 16 }, { 18, 18 }, { 20, 20 }, { 22, 22 }, { 24, 24 }, { 18, 18 }, { 20, 20 }, { 22, 22 },
		{ 6, 16 }, { 6, 14 }, { 10, 24 }, { 10, 16 }, { 14, 16 }, { 14, 22 },
	};

	// square symbol sizes, then the heights and widths of the rectangular ones
	private int[] squareSizes = new int[] {
		10, 12, 14, 16, 18, 20, 22, 24, 26, 32, 36, 40, 44, 48, 52, 64, 72, 80, 88, 96, 104, 120, 132,
		144,
	};
	/**
	 * Candidate module counts for the shorter sides of rectangular symbols.
	 */
	private int[] rectangularHeights = new int[] { 8, 12, 16, };
	/**
	 * Candidate module counts for the longer sides. buildGrid depends on this order when it maps
	 * an index to a size.
	 */
	private int[] rectangularWidths = new int[] { 18, 32, 26, 36, 48, };

	// codewords in all, data codewords of one block, error correction codewords of one block
	private int[] codewordCounts = new int[] {
		8, 12, 18, 24, 32, 40, 50, 60, 72, 98, 128, 162, 200, 242, 288, 392, 512, 648, 800, 968, 1152,
		1458, 1800, 2178, 12, 21, 30, 40, 56, 77,
	};
	/**
	 * Number of data codewords in one interleaved block.
	 */
	private int[] dataPerBlock = new int[] {
		3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174, 102, 140, 92, 114, 144, 174, 136, 175,
		163, 156, 5, 10, 16, 22, 32, 49,
	};
	/**
	 * Number of error correction codewords in one block.
	 */
	private int[] eccPerBlock = new int[] {
		5, 7, 10, 12, 14, 18, 20, 24, 28, 36, 42, 48, 56, 68, 42, 56, 36, 48, 56, 68, 56, 68, 62, 62, 7,
		11, 14, 18, 24, 28,
	};

	/**
	 * Number of interleaved blocks. (data + ecc) * blocks gives codewordCounts, for example (102 +
	 * 42) * 2 = 288. For size 23 it gives 2180, two more than 2178.
	 */
	private int[] blockCounts = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 4, 4, 4, 4, 6, 6, 8, 10, 1, 1, 1, 1, 1, 1, };

	/**
	 * Picks the size index and orientation from the edge scores. It then builds a lattice of
	 * region corner points by intersecting lines between matching points on opposite edges.
	 * Finally it wraps each lattice cell in a GridSampler.
	 */
	private int buildGrid()
	{

		double[] cornerX;
		double[] cornerY;
		int regionCols = -1, regionRows = -1, size = -1;
		int[][] scores = new int[4][];

		if (square)
		{
			scores[0] = scoreEdges(0, 1, squareSizes);
			scores[1] = scoreEdges(1, 2, squareSizes);
			scores[2] = scoreEdges(2, 3, squareSizes);
			scores[3] = scoreEdges(3, 0, squareSizes);
			int best = -1;
			int bestEdge = -1;
			size = -1;

			for (int edge = 0; edge < 4; edge++)
			{

				// Each of the four edges is scored against every size, and the single best score
				// over all of them wins.
				for (int i = 0; i < scores[0].length; i++)
				{

					// A smaller size whose samples land on every other module of a larger
					// symbol's timing pattern scores as high as the true size: ties go to the
					// larger size.
					if (scores[edge][i] > best || (scores[edge][i] == best && i > size))
					{
						best = scores[edge][i];
						bestEdge = edge;
						size = i;
					}
				}
			}

			// Of the two edges next to the winning one, the higher scorer at that size decides the
			// orientation; a tie keeps the winning edge. The result is then turned by two corners,
			// so a winning neighbour of 2 gives 0.
			int before = bestEdge != 0 ? bestEdge - 1 : 3;
			int after = bestEdge != 3 ? bestEdge + 1 : 0;

			if (scores[after][size] > scores[before][size])
			{
				orientation = after;
			}
			else
			{
				orientation = bestEdge;
			}

			orientation += 2;

			if (orientation > 3)
			{
				orientation -= 4;
			}

			// Index 0 to 8 has one data region, 9 to 14 have 2x2, 15 to 20 have 4x4, and 21 to 23
			// have 6x6.
			if (size < 9)
			{
				regionCols = 1;
				regionRows = 1;
			}
			else if (size < 15)
			{
				regionCols = 2;
				regionRows = 2;
			}
			else if (size < 21)
			{
				regionCols = 4;
				regionRows = 4;
			}
			else if (size < 24)
			{
				regionCols = 6;
				regionRows = 6;
			}
		}
		else
		{
			int side01 = distance(0, 1);
			int side12 = distance(1, 2);

			// The longer measured side between corners 0-1 and 1-2 decides which edges are tested
			// against widths and which against heights.
			scores[0] = scoreEdges(0, 1, (side01 >= side12) ? rectangularWidths : rectangularHeights);
			scores[1] = scoreEdges(1, 2, (side01 >= side12) ? rectangularHeights : rectangularWidths);
			scores[2] = scoreEdges(2, 3, (side01 >= side12) ? rectangularWidths : rectangularHeights);
			scores[3] = scoreEdges(3, 0, (side01 >= side12) ? rectangularHeights : rectangularWidths);
			int best = -1;
			int bestEdge = -1;
			size = -1;

			for (int edge = 0; edge < 4; edge++)
			{

				for (int i = 0; i < scores[edge].length; i++)
				{

					if (scores[edge][i] > best)
					{
						best = scores[edge][i];
						bestEdge = edge;
						size = i;
					}
				}
			}

			// A win on a height edge settles the height, and the adjacent width edge chooses
			// between the two widths for it: 8 rows compares 18 with 32. A win on a width edge
			// settles the size, except for 36, which compares heights 12 and 16.
			if (scores[bestEdge].length == 3)
			{
				orientation = (bestEdge + 2);

				if (orientation > 3)
				{
					orientation -= 4;
				}

				int neighbour = bestEdge != 0 ? bestEdge - 1 : 3;

				if (size == 0)
				{
					size = (scores[neighbour][0] > scores[neighbour][1]) ? 24 : 25;
				}
				else if (size == 1)
				{
					size = (scores[neighbour][2] > scores[neighbour][3]) ? 26 : 27;
				}
				else if (size == 2)
				{
					size = (scores[neighbour][3] > scores[neighbour][4]) ? 28 : 29;
				}
			}
			else
			{
				orientation = (bestEdge + 3);

				if (orientation > 3)
				{
					orientation -= 4;
				}

				int neighbour = bestEdge != 3 ? bestEdge + 1 : 0;

				if (size == 0)
				{
					size = 24;
				}
				else if (size == 1)
				{
					size = 25;
				}
				else if (size == 2)
				{
					size = 26;
				}
				else if (size == 3)
				{
					size = (scores[neighbour][1] > scores[neighbour][2]) ? 27 : 28;
				}
				else if (size == 4)
				{
					size = 29;
				}
			}

			// Sizes 24 and 26 have a single data region; the other rectangular sizes have two side
			// by side.
			if (size == 24 || size == 26)
			{
				regionCols = 1;
			}
			else
			{
				regionCols = 2;
			}

			regionRows = 1;
		}

		int symbolRows, symbolCols;

		// Full symbol size in modules, used to scale the lattice offset.
		switch (size)
		{
		case 24:
			symbolRows = 8;
			symbolCols = 18;
			break;
		case 25:
			symbolRows = 8;
			symbolCols = 32;
			break;
		case 26:
			symbolRows = 12;
			symbolCols = 26;
			break;
		case 27:
			symbolRows = 12;
			symbolCols = 36;
			break;
		case 28:
			symbolRows = 16;
			symbolCols = 36;
			break;
		case 29:
			symbolRows = 16;
			symbolCols = 48;
			break;
		default:
			symbolRows = squareSizes[size];
			symbolCols = squareSizes[size];
			break;
		}

		cornerX = new double[4];
		cornerY = new double[4];

		for (int i = 0; i < 4; i++)
		{
			// Rotates the corners so that cornerX[0] is the source corner named by orientation.
			int corner = orientation + i;

			if (corner > 3)
				corner -= 4;

			cornerX[i] = source.xs[corner];
			cornerY[i] = source.ys[corner];
		}

		Point[][] nodes = new Point[regionCols + 1][];

		for (int i = 0; i < nodes.length; i++)
		{
			nodes[i] = new Point[regionRows + 1];
		}

		// Every lattice node is shifted by this same offset: half the sum of one-module steps
		// along two adjacent edges in each axis.
		double offsetX = (((cornerX[3] - cornerX[0]) / symbolCols + (cornerX[2] - cornerX[3]) / symbolRows) / 2);
		double offsetY = (((cornerY[1] - cornerY[0]) / symbolRows + (cornerY[2] - cornerY[1]) / symbolCols) / 2);

		for (int j = 0; j <= regionRows; j++)
		{
			// j splits edges 0-1 and 3-2 into regionRows parts, and i splits edges 0-3 and 1-2
			// into regionCols parts. Each node is where the two resulting lines cross.
			double x1 = cornerX[0] + ((cornerX[1] - cornerX[0]) * j) / regionRows;
			double y1 = cornerY[0] + ((cornerY[1] - cornerY[0]) * j) / regionRows;
			double x2 = cornerX[3] + ((cornerX[2] - cornerX[3]) * j) / regionRows;
			double y2 = cornerY[3] + ((cornerY[2] - cornerY[3]) * j) / regionRows;

			for (int i = 0; i <= regionCols; i++)
			{
				double x3 = cornerX[0] + ((cornerX[3] - cornerX[0]) * i) / regionCols;
				double y3 = cornerY[0] + ((cornerY[3] - cornerY[0]) * i) / regionCols;
				double x4 = cornerX[1] + ((cornerX[2] - cornerX[1]) * i) / regionCols;
				double y4 = cornerY[1] + ((cornerY[2] - cornerY[1]) * i) / regionCols;

				// intersection of the line (x1,y1)-(x2,y2) with the line (x3,y3)-(x4,y4)
				double numX = (x2 - x1) * (x3 * y4 - x4 * y3) - (x4 - x3) * (x1 * y2 - x2 * y1);
				double numY = (y3 - y4) * (x1 * y2 - x2 * y1) - (y1 - y2) * (x3 * y4 - x4 * y3);
				double denominator = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
				nodes[i][j] = new Point((numX / denominator) + offsetX, (numY / denominator) + offsetY);
			}
		}

		grid = new GridSampler[regionCols][];

		for (int i = 0; i < grid.length; i++)
		{
			grid[i] = new GridSampler[regionRows];
		}

		for (int j = 0; j < regionRows; j++)
		{

			for (int i = 0; i < regionCols; i++)
			{
				Point[] corners = new Point[4];
				// Cell corners run (i,j), (i,j+1), (i+1,j+1), (i+1,j), so adjacent cells start out
				// sharing lattice nodes.
				corners[0] = nodes[i][j];
				corners[1] = nodes[i][j + 1];
				corners[2] = nodes[i + 1][j + 1];
				corners[3] = nodes[i + 1][j];
				grid[i][j] = new GridSampler(this, corners, regionCols, regionRows, i, j);
			}
		}

		return size;
	}

	public static double[] cosTable;
	public static double[] sinTable;
	public static double[] tanTable;

	static
	{
		// Only the outer array is made here; each size's map is built on first use by tryDecode.
		patternCache = new short[sizeCount][][];
	}
}
