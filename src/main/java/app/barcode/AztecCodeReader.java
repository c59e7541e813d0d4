package app.barcode;

public class AztecCodeReader
{
	public PointSet source;
	public Rect region;
	public GridSampler[][] grid;
	public byte[][] image;
	public int orientation;
	public boolean compact;
	public String text;

	public AztecCodeReader(PointSet C, byte[][] B, boolean A)
	{
		source = C;
		region = C.bounds();
		image = B;
		compact = A;
	}

	public void release()
	{
		image = null;

		if (grid != null)
		{

			for (int C = 0; C < grid.length; C++)
			{

				for (int D = 0; D < grid[0].length; D++)
				{
					grid[C][D].release();
					grid[C][D] = null;
				}
			}
		}

		grid = null;
		source = null;
		region = null;
		text = null;
		errorCorrector = null;
	}

	private static int MODE_PRIMARY = 0;
	private static int MODE_UPPER = 1;
	private static int MODE_LOWER = 2;
	private static int MODE_PUNCT = 3;
	private static int MODE_DIGIT = 4;
	private static int MODE_BINARY = 5;

	public boolean tryDecode()
	{ // returns true if successful

		int I = buildGrid();
		
		if (I == -1)
			return false;

		int H = gridSteps[I][1];
		int G = gridSteps[I][0];
		int F = (int) Math.max(Math.abs(grid[0][0].corners[0].x - grid[0][0].corners[1].x), Math.abs(grid[0][0].corners[0].y - grid[0][0].corners[1].y)) / H;

		for (int D = 0; D < grid.length; D++)
		{

			for (int E = 0; E < grid[D].length; E++)
			{
				GridSampler C = grid[D][E];
				C.adjustCorners(H, G, F);

				if (D < grid.length - 1 && E < grid[0].length - 1)
				{
					grid[D + 1][E + 1].corners[0].x = C.corners[2].x;
					grid[D + 1][E + 1].corners[0].y = C.corners[2].y;

					if (D == 0)
					{
						grid[0][E + 1].corners[0].x = C.corners[1].x;
						grid[0][E + 1].corners[0].y = C.corners[1].y;
					}

					if (E == 0)
					{
						grid[D + 1][0].corners[0].x = C.corners[3].x;
						grid[D + 1][0].corners[0].y = C.corners[3].y;
					}
				}

				if (E < grid[0].length - 1)
				{
					grid[D][E + 1].corners[3].x = C.corners[2].x;
					grid[D][E + 1].corners[3].y = C.corners[2].y;
				}

				if (D < grid.length - 1)
				{
					grid[D + 1][E].corners[1].x = C.corners[2].x;
					grid[D + 1][E].corners[1].y = C.corners[2].y;
				}
			}
		}

		cols = dimensions[I][1];
		rows = dimensions[I][0];

		for (int D = 0; D < grid.length; D++)
		{

			for (int E = 0; E < grid[0].length; E++)
			{
				GridSampler C = grid[D][E];
				C.scanTiming(true, H, G);
				C.scanTiming(false, H, G);
			}
		}

		cols = dimensions[I][1];
		rows = dimensions[I][0];

		if (patternCache[I] == null)
		{
			drawLayer(I);
		}

		if (errorCorrector == null)
		{
			errorCorrector = new ReedSolomonDecoder(true);
		}

		int[] J = readCodewords(I, H, G);

		if (errorCorrector.decodeBlock(J, I) < 0)
		{
			J = readCodewords(I, H, G);

			if (errorCorrector.decodeBlock(J, I) < 0)
			{
				return false;
			}
		}

		decodeBits(I, J);

		return true;
	}

	private ReedSolomonDecoder errorCorrector;

	private int[] readCodewords(int E, int D, int C)
	{
		int[] A = new int[layerBits[E]];

		for (int B = 0; B < rows; B++)
		{

			for (int G = 0; G < cols; G++)
			{
				short F = patternCache[E][rows - B - 1][G];

				if (F != 0 && F != 1)
				{
					int J = F / 10;
					int I = F % 10;

					if (grid[G / D][B / C].index_points(B % C, G % D, D, C) == 1)
					{
						A[J - 1] |= 0x100 >> I;
					}
				}
			}
		}

		return A;
	}

	private static final String[] SPECIAL_STRINGS = { "", "", "", };

	private void decodeBits(int I, int[] J)
	{
		int H = layerCounts[I] * codewordBits[I];

		if (I == 23)
		{
			H -= 2;
		}

		String C = "";
		int G = 0;
		int F = -1;
		int E = 0;
		boolean K = false;

		for (int A = 0; A < H; A++)
		{
			int B = J[A];

			if ((G == MODE_PRIMARY) || (G == MODE_UPPER && A == H - 1) || (G == MODE_LOWER && A == H - 1) || (G == MODE_PUNCT && A == H - 1) || (G == MODE_DIGIT && A >= H - 2))
			{

				if (B > 0 && B <= 128)
				{
					C += (char) (B - 1);

				}
				else if (B == 129)
				{
					break;

				}
				else if (B >= 130 && B <= 229)
				{
					int D = (B - 130);
					C += (char) (48 + D / 10);
					C += (char) (48 + D % 10);
				}
				else if (B == 230)
				{
					G = MODE_UPPER;
					F = -1;
				}
				else if (B == 231)
				{
					G = MODE_BINARY;
				}
				else if (B == 232)
				{
					C += (char) B;
				}
				else if (B == 233)
				{
					A += 3;
				}
				else if (B == 234)
				{
					C += (char) B;
				}
				else if (B == 235)
				{
					A++;
					int prev = J[A];
					C += (char) (prev + 127);
				}
				else if (B == 236)
				{

					if (A == 0)
					{
						C += SPECIAL_STRINGS[1];
						K = true;
					}
				}
				else if (B == 237)
				{

					if (A == 0)
					{
						C += SPECIAL_STRINGS[0];
						K = true;
					}
				}
				else if (B == 238)
				{
					G = MODE_PUNCT;
				}
				else if (B == 239)
				{
					G = MODE_LOWER;
					F = -1;
				}
				else if (B == 240)
				{
					G = MODE_DIGIT;
				}
				else if (B == 241)
				{
					C += (char) B;
					A++;
					int L = J[A];
					C += (char) L;

					if (L >= 128)
					{
						A++;
						int M = J[A];
						C += (char) M;

						if (L >= 192)
						{
							A++;
							int N = J[A];
							C += (char) N;
						}
					}
				}
			}
			else if (G == MODE_UPPER || G == MODE_LOWER)
			{
				int D = (G == MODE_UPPER) ? 'A' : 'a';
				int L = (G == MODE_UPPER) ? 'a' : 'A';

				if (B == 254)
				{
					G = MODE_PRIMARY;
				}
				else
				{
					A++;
					int Q = B * 256 + J[A] - 1;
					int[] N = {

					Q / 40 / 40, Q / 40 % 40, Q % 40, };

					for (int M = 0; M < 3; M++)
					{
						int O = N[M];
						if (F == -1)
						{

							if (O <= 2)
							{
								F = O;
							}
							else if (O == 3)
							{
								C += (char) (' ' + E);
								E = 0;
							}
							else if (O >= 4 && O <= 13)
							{
								C += (char) (O + 44 + E);
								E = 0;
							}
							else
							{
								C += (char) (O + D - 14 + E);
								E = 0;
							}
						}
						else if (F == 0)
						{
							C += (char) (O + E);
							F = -1;
							E = 0;
						}
						else if (F == 1)
						{

							if (O <= 14)
							{
								C += (char) (33 + O + E);
								E = 0;
							}
							else if (O <= 21)
							{
								C += (char) (43 + O + E);
								E = 0;
							}
							else if (O <= 26)
							{
								C += (char) (69 + O + E);
								E = 0;
							}
							else if (O == 27)
							{
								E = 0;
							}
							else if (O == 30)
							{
								E = 128;
							}

							F = -1;
						}
						else if (F == 2)
						{

							if (O == 0)
							{
								C += (char) (96 + E);
							}
							else if (O <= 26)
							{
								C += (char) (L - 1 + O + E);
							}
							else
							{
								// 27 to 31 are { | } ~ and DEL
								C += (char) (O + 96 + E);
							}

							E = 0;
							F = -1;
						}
					}
				}
			}
			else if (G == MODE_PUNCT)
			{

				if (B == 254)
				{
					G = MODE_PRIMARY;
				}
				else
				{
					A++;
					int Q = B * 256 + J[A] - 1;
					int[] D = { Q / 40 / 40, Q / 40 % 40, Q % 40, };
					for (int L = 0; L < 3; L++)
					{

						if (D[L] == 0)
							C += "\r";
						else if (D[L] == 1)
							C += "*";
						else if (D[L] == 2)
							C += ">";
						else if (D[L] == 3)
							C += " ";
						else if (D[L] <= 13)
							C += (char) (D[L] + 44);
						else
							C += (char) (D[L] + 51);
					}
				}
			}
			else if (G == MODE_DIGIT)
			{
				int D = B >> 2;

				if (D == 31)
				{
					G = MODE_PRIMARY;
				}
				else
				{
					C += (D <= 31) ? (char) (D + 64) : (char) D;
					A++;
					int L = J[A];
					D = (B & 3) * 16 + (L >> 4);

					if (D == 31)
					{
						G = 0;
					}
					else
					{
						C += (D <= 31) ? (char) (D + 64) : (char) D;
						A++;
						int Q = J[A];
						D = (L & 0xf) * 4 + (Q >> 6);

						if (D == 31)
						{
							G = 0;
						}
						else
						{
							C += (D <= 31) ? (char) (D + 64) : (char) D;
							D = Q & 63;

							if (D == 31)
							{
								G = MODE_PRIMARY;
							}
							else
							{
								C += (D <= 31) ? (char) (D + 64) : (char) D;
							}
						}
					}
				}
			}
			else if (G == MODE_BINARY)
			{
				int Q = B - (((149 * ((A + 1)) % 255) + 1));

				if (Q < 0)
				{
					Q += 256;
				}

				int D = Q;

				if (D == 0)
				{
					D = H - A - 1;
				}
				else if (D >= 250)
				{
					A++;
					Q = J[A] - (((149 * ((A + 1)) % 255) + 1));

					if (Q < 0)
					{
						Q += 256;
					}

					D = (D - 249) * 250 + Q;
				}

				int L = A + D;

				for (; A < L; A++)
				{
					Q = J[A + 1] - (((149 * ((A + 2)) % 255) + 1));

					if (Q < 0)
					{
						Q += 256;
					}

					C += (char) Q;
				}

				G = MODE_PRIMARY;
			}
		}

		if (K)
		{
			C += SPECIAL_STRINGS[2];
		}

		text = C;
	}

	private static short[][][] patternCache;

	private void drawLayer(int A)
	{
		patternCache[A] = new short[rows][];

		for (int B = 0; B < rows; B++)
		{
			patternCache[A][B] = new short[cols];
		}

		int G = 1;
		int H = 4;
		int F = 0;

		for (;;)
		{

			if (H == rows && F == 0)
			{
				drawCornerMarkA(A, G++);
			}

			if (H == rows - 2 && F == 0 && (cols % 4) != 0)
			{
				drawCornerMarkB(A, G++);
			}

			if (H == rows - 2 && F == 0 && (cols % 8) == 4)
			{
				drawCornerMarkC(A, G++);
			}

			if (H == rows + 4 && F == 2 && (cols % 8) == 0)
			{
				drawCornerMarkD(A, G++);
			}

			for (;;)
			{

				if (H < rows && F >= 0 && patternCache[A][H][F] == 0)
				{
					drawFinderPattern(A, H, F, G++);
				}

				H -= 2;
				F += 2;
				if (!(H >= 0 && F < cols))
				{
					break;
				}
			}

			H++;
			F += 3;

			for (;;)
			{

				if (H >= 0 && F < cols && patternCache[A][H][F] == 0)
				{
					drawFinderPattern(A, H, F, G++);
				}

				H += 2;
				F -= 2;
				if (!(H < rows && F >= 0))
				{
					break;
				}
			}

			H += 3;
			F++;

			if (H >= rows && F >= cols)
			{
				break;
			}
		}

		if (patternCache[A][rows - 1][cols - 1] == 0)
		{
			patternCache[A][rows - 1][cols - 1] = 1;
			patternCache[A][rows - 2][cols - 2] = 1;
		}
	}

	private void setModule(int F, int E, int D, int A, int B)
	{

		if (E < 0)
		{
			E += rows;
			D += 4 - ((rows + 4) % 8);
		}

		if (D < 0)
		{
			D += cols;
			E += 4 - ((cols + 4) % 8);
		}

		patternCache[F][E][D] = (short) (10 * A + B);
	}

	private void drawFinderPattern(int B, int A, int D, int C)
	{
		setModule(B, A - 2, D - 2, C, 1);
		setModule(B, A - 2, D - 1, C, 2);
		setModule(B, A - 1, D - 2, C, 3);
		setModule(B, A - 1, D - 1, C, 4);
		setModule(B, A - 1, D - 0, C, 5);
		setModule(B, A - 0, D - 2, C, 6);
		setModule(B, A - 0, D - 1, C, 7);
		setModule(B, A - 0, D - 0, C, 8);
	}

	private void drawCornerMarkA(int C, int B)
	{
		setModule(C, rows - 1, 0, B, 1);
		setModule(C, rows - 1, 1, B, 2);
		setModule(C, rows - 1, 2, B, 3);
		setModule(C, 0, cols - 2, B, 4);
		setModule(C, 0, cols - 1, B, 5);
		setModule(C, 1, cols - 1, B, 6);
		setModule(C, 2, cols - 1, B, 7);
		setModule(C, 3, cols - 1, B, 8);
	}

	private void drawCornerMarkB(int C, int B)
	{
		setModule(C, rows - 3, 0, B, 1);
		setModule(C, rows - 2, 0, B, 2);
		setModule(C, rows - 1, 0, B, 3);
		setModule(C, 0, cols - 4, B, 4);
		setModule(C, 0, cols - 3, B, 5);
		setModule(C, 0, cols - 2, B, 6);
		setModule(C, 0, cols - 1, B, 7);
		setModule(C, 1, cols - 1, B, 8);
	}

	private void drawCornerMarkC(int C, int B)
	{
		setModule(C, rows - 3, 0, B, 1);
		setModule(C, rows - 2, 0, B, 2);
		setModule(C, rows - 1, 0, B, 3);
		setModule(C, 0, cols - 2, B, 4);
		setModule(C, 0, cols - 1, B, 5);
		setModule(C, 1, cols - 1, B, 6);
		setModule(C, 2, cols - 1, B, 7);
		setModule(C, 3, cols - 1, B, 8);
	}

	private void drawCornerMarkD(int C, int B)
	{
		setModule(C, rows - 1, 0, B, 1);
		setModule(C, rows - 1, cols - 1, B, 2);
		setModule(C, 0, cols - 3, B, 3);
		setModule(C, 0, cols - 2, B, 4);
		setModule(C, 0, cols - 1, B, 5);
		setModule(C, 1, cols - 3, B, 6);
		setModule(C, 1, cols - 2, B, 7);
		setModule(C, 1, cols - 1, B, 8);
	}

	private int rows;
	private int cols;

	private int[] scoreEdges(int A, int B, int[] E)
	{
		int[] D = new int[E.length];
		int G = A + 2;
		if (G >= 4)
			G -= 4;
		int H = B + 2;
		if (H >= 4)
			H -= 4;
		int J, N, M, L;

		if (compact)
		{
			J = (source.xs[G] - source.xs[A]) / 2;
			N = (source.ys[G] - source.ys[A]) / 2;
			M = (source.xs[H] - source.xs[B]) / 2;
			L = (source.ys[H] - source.ys[B]) / 2;
		}
		else
		{
			int I = (source.xs[A] - source.xs[B]) / 2;
			int F = (source.ys[A] - source.ys[B]) / 2;
			J = -I + F;
			N = -I - F;
			M = +I + F;
			L = -I + F;
		}

		int P = distance(A, B);
		int R, Q, K, O;

		for (int C = 0; C < E.length; C++)
		{
			int S = E[C];

			// sizesC is not in ascending order, so a size too fine for the edge skips only itself
			if (P < 2 * S)
				continue;

			R = source.xs[A] + J / S;
			Q = source.ys[A] + N / S;
			K = source.xs[B] + M / S;
			O = source.ys[B] + L / S;

			int X = 0, Y = 0;

			for (int W = 0; W < E[C]; W++)
			{
				int T = R + (((K - R) * W) / (S - 1)) - region.left;

				if (T < 0 || T >= region.width)
					continue;

				int V = Q + (((O - Q) * W) / (S - 1)) - region.top;

				if (V < 0 || V >= region.height)
					continue;

				if (image[T][V] != 0)
					continue;

				if (W % 2 == 0)
				{
					X++;
				}
				else
				{
					Y++;
				}
			}

			D[C] = 200 * Math.abs(X - Y) / S;
		}

		return D;
	}

	private int distance(int D, int C)
	{

		if (D < 0)
		{
			D += 4;
		}

		if (D > 3)
		{
			D -= 4;
		}

		if (C < 0)
		{
			C += 4;
		}

		if (C > 3)
		{
			C -= 4;
		}

		int E = source.xs[D] - source.xs[C];
		int F = source.ys[D] - source.ys[C];

		return (int) Math.sqrt((double) (E * E + F * F));
	}

	private static int layerCount = 30;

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
	private int[] sizesA = new int[] {
		10, 12, 14, 16, 18, 20, 22, 24, 26, 32, 36, 40, 44, 48, 52, 64, 72, 80, 88, 96, 104, 120, 132,
		144,
	};
	private int[] sizesB = new int[] { 8, 12, 16, };
	private int[] sizesC = new int[] { 18, 32, 26, 36, 48, };

	// codewords in all, data codewords of one block, error correction codewords of one block
	private int[] layerBits = new int[] {
		8, 12, 18, 24, 32, 40, 50, 60, 72, 98, 128, 162, 200, 242, 288, 392, 512, 648, 800, 968, 1152,
		1458, 1800, 2178, 12, 21, 30, 40, 56, 77,
	};
	private int[] layerCounts = new int[] {
		3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174, 102, 140, 92, 114, 144, 174, 136, 175,
		163, 156, 5, 10, 16, 22, 32, 49,
	};
	private int[] layerExtras = new int[] {
		5, 7, 10, 12, 14, 18, 20, 24, 28, 36, 42, 48, 56, 68, 42, 56, 36, 48, 56, 68, 56, 68, 62, 62, 7,
		11, 14, 18, 24, 28,
	};

	private int[] codewordBits = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 4, 4, 4, 4, 6, 6, 8, 10, 1, 1, 1, 1, 1, 1, };

	private int buildGrid()
	{

		double[] I;
		double[] H;
		int F = -1, G = -1, J = -1;
		int[][] K = new int[4][];

		if (compact)
		{
			K[0] = scoreEdges(0, 1, sizesA);
			K[1] = scoreEdges(1, 2, sizesA);
			K[2] = scoreEdges(2, 3, sizesA);
			K[3] = scoreEdges(3, 0, sizesA);
			int E = -1;
			int G0 = -1;
			J = -1;

			for (int F0 = 0; F0 < 4; F0++)
			{

				for (int D = 0; D < K[0].length; D++)
				{

					// A smaller size whose samples land on every other module of a larger
					// symbol's timing pattern scores as high as the true size: ties go to the
					// larger size.
					if (K[F0][D] > E || (K[F0][D] == E && D > J))
					{
						E = K[F0][D];
						G0 = F0;
						J = D;
					}
				}
			}

			int F1 = G0 != 0 ? G0 - 1 : 3;
			int H0 = G0 != 3 ? G0 + 1 : 0;

			if (K[H0][J] > K[F1][J])
			{
				orientation = H0;
			}
			else
			{
				orientation = G0;
			}

			orientation += 2;

			if (orientation > 3)
			{
				orientation -= 4;
			}

			if (J < 9)
			{
				F = 1;
				G = 1;
			}
			else if (J < 15)
			{
				F = 2;
				G = 2;
			}
			else if (J < 21)
			{
				F = 4;
				G = 4;
			}
			else if (J < 24)
			{
				F = 6;
				G = 6;
			}
		}
		else
		{
			int F1 = distance(0, 1);
			int H0 = distance(1, 2);

			K[0] = scoreEdges(0, 1, (F1 >= H0) ? sizesC : sizesB);
			K[1] = scoreEdges(1, 2, (F1 >= H0) ? sizesB : sizesC);
			K[2] = scoreEdges(2, 3, (F1 >= H0) ? sizesC : sizesB);
			K[3] = scoreEdges(3, 0, (F1 >= H0) ? sizesB : sizesC);
			int E = -1;
			G = -1;
			J = -1;

			for (int F0 = 0; F0 < 4; F0++)
			{

				for (int D = 0; D < K[F0].length; D++)
				{

					if (K[F0][D] > E)
					{
						E = K[F0][D];
						G = F0;
						J = D;
					}
				}
			}

			if (K[G].length == 3)
			{
				orientation = (G + 2);

				if (orientation > 3)
				{
					orientation -= 4;
				}

				int F2 = G != 0 ? G - 1 : 3;

				if (J == 0)
				{
					J = (K[F2][0] > K[F2][1]) ? 24 : 25;
				}
				else if (J == 1)
				{
					J = (K[F2][2] > K[F2][3]) ? 26 : 27;
				}
				else if (J == 2)
				{
					J = (K[F2][3] > K[F2][4]) ? 28 : 29;
				}
			}
			else
			{
				orientation = (G + 3);

				if (orientation > 3)
				{
					orientation -= 4;
				}

				int F2 = G != 3 ? G + 1 : 0;

				if (J == 0)
				{
					J = 24;
				}
				else if (J == 1)
				{
					J = 25;
				}
				else if (J == 2)
				{
					J = 26;
				}
				else if (J == 3)
				{
					J = (K[F2][1] > K[F2][2]) ? 27 : 28;
				}
				else if (J == 4)
				{
					J = 29;
				}
			}

			if (J == 24 || J == 26)
			{
				F = 1;
			}
			else
			{
				F = 2;
			}

			G = 1;
		}

		int D, E;

		switch (J)
		{
		case 24:
			D = 8;
			E = 18;
			break;
		case 25:
			D = 8;
			E = 32;
			break;
		case 26:
			D = 12;
			E = 26;
			break;
		case 27:
			D = 12;
			E = 36;
			break;
		case 28:
			D = 16;
			E = 36;
			break;
		case 29:
			D = 16;
			E = 48;
			break;
		default:
			D = sizesA[J];
			E = sizesA[J];
			break;
		}

		I = new double[4];
		H = new double[4];

		for (int C = 0; C < 4; C++)
		{
			int A = orientation + C;

			if (A > 3)
				A -= 4;

			I[C] = source.xs[A];
			H[C] = source.ys[A];
		}

		Point[][] B = new Point[F + 1][];

		for (int C = 0; C < B.length; C++)
		{
			B[C] = new Point[G + 1];
		}

		double X = (((I[3] - I[0]) / E + (I[2] - I[3]) / D) / 2);
		double Y = (((H[1] - H[0]) / D + (H[2] - H[1]) / E) / 2);

		for (int L = 0; L <= G; L++)
		{
			double S = I[0] + ((I[1] - I[0]) * L) / G;
			double R = H[0] + ((H[1] - H[0]) * L) / G;
			double Q = I[3] + ((I[2] - I[3]) * L) / G;
			double P = H[3] + ((H[2] - H[3]) * L) / G;

			for (int M = 0; M <= F; M++)
			{
				double N = I[0] + ((I[3] - I[0]) * M) / F;
				double AB = H[0] + ((H[3] - H[0]) * M) / F;
				double C = I[1] + ((I[2] - I[1]) * M) / F;
				double A = H[1] + ((H[2] - H[1]) * M) / F;

				// intersection of the line (S,R)-(Q,P) with the line (N,AB)-(C,A)
				double U = (Q - S) * (N * A - C * AB) - (C - N) * (S * P - Q * R);
				double O = (AB - A) * (S * P - Q * R) - (R - P) * (N * A - C * AB);
				double AA = (S - Q) * (AB - A) - (R - P) * (N - C);
				B[M][L] = new Point((U / AA) + X, (O / AA) + Y);
			}
		}

		grid = new GridSampler[F][];

		for (int C = 0; C < grid.length; C++)
		{
			grid[C] = new GridSampler[G];
		}

		for (int L = 0; L < G; L++)
		{

			for (int M = 0; M < F; M++)
			{
				Point[] C = new Point[4];
				C[0] = B[M][L];
				C[1] = B[M][L + 1];
				C[2] = B[M + 1][L + 1];
				C[3] = B[M + 1][L];
				grid[M][L] = new GridSampler(this, C, F, G, M, L);
			}
		}

		return J;
	}

	public static double[] cosTable;
	public static double[] sinTable;
	public static double[] scaleTable;

	static
	{
		patternCache = new short[layerCount][][];
	}
}
