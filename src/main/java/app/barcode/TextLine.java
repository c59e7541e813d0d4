/*
 * Builds a straight band from a chain of rectangles found along one of four scan directions (angle
 * 90, 180, 270 or 360), then measures and extends it. Rectangles enter through acceptsPoint and
 * addPoint, which keep running least-squares sums over one chosen edge of each rectangle. fitLine
 * turns those sums into slope, intercept and the segment box, dropping outliers, and lockLength
 * freezes the band thickness that later checks use. trace then samples cross lines through an
 * ImageScanner and grows box while their run-width profile stays similar, and canPair and overlaps
 * compare lines with each other.
 */
package app.barcode;

import java.util.ArrayList;

public class TextLine
{
	/**
	 * Accepted rectangles in insertion order; the last one is the reference for acceptsPoint,
	 * isNear and the repeat check in addPoint.
	 */
	private ArrayList<Rect> points;
	/**
	 * Segment set by fitLine and widened by trace; the other constructors take one as given or
	 * shift a spot's box.
	 */
	private LineSegment box;
	/**
	 * lockedLength stays -1 until lockLength in the tracing constructor; totalLength sums each
	 * point's thickness across the line, so totalLength / points.size() is the running average
	 * thickness.
	 */
	private int layer, angle, lockedLength, totalLength, valueCount, sumValues;
	/**
	 * Regression sums over each point's chosen edge; for angles 90 and 270 x is regressed on y, so
	 * the fit reads x = slope * y + intercept there.
	 */
	private double slope, intercept, sumX, sumY, sumXY, sumXX, sumYY;
	private int bandWidth;
	/**
	 * fitted makes fitLine run once; reversed picks which edge of each rectangle is fitted and the
	 * sign of trace's cross offset.
	 */
	private boolean fitted, reversed;
	private Rect merged;

	/**
	 * Created on the first addSubLine call.
	 */
	private ArrayList<TextLine> subLines;
	private OrientedBlock attachment;

	/**
	 * Once true, trace returns at once.
	 */
	public boolean complete;

	private double skew;
	/**
	 * Sets the profile size: trace keeps sampleCount - 3 averaged widths and checkProfile wants
	 * sampleCount - 2 to sampleCount + 2 runs after the leading one.
	 */
	private int sampleCount;

	public TextLine(int angle, int bandWidth, Rect start, boolean flip,
			double skew, int lasers, int layer)
	{
		complete = false;
		this.bandWidth = bandWidth;
		reversed = flip;
		this.angle = angle;
		this.layer = layer;
		this.skew = skew;
		sampleCount = lasers;
		// totalLength and the sums must be cleared before addPoint, which adds the first
		// rectangle's thickness and edge to them.
		totalLength = 0;
		resetSums();
		fitted = false;

		// first point
		points = new ArrayList<Rect>();
		lockedLength = -1; // no fixed length yet
		addPoint(start);

		sumValues = 0;
		valueCount = 0;
		subLines = null;
	}

	public TextLine(int mode, TextLine spot)
	{
		reversed = false; // start from the spot, grow in this direction
		angle = spot.angle;
		resetSums();
		sumValues = 0;
		valueCount = 0;
		subLines = null;
		// The shift is lockedLength * width / 11 in int arithmetic before widening, e.g.
		// lockedLength 11 in mode 2 gives 20, in any other mode 47.
		int width = (mode == 2) ? 20 : 47;
		double spot_length = spot.lockedLength * width / 11;
		double x = 0, y = 0;
		// The shift is split so |x| + |y| equals spot_length, with spot_length / (|slope| + 1) on
		// the axis across the line; e.g. spot_length 20, slope 1 at angle 90 give x = 10, y = -10.
		switch (angle)
		{
		case 90:
			x = spot_length / (Math.abs(spot.slope) + 1);
			y = spot_length - x;
			if (spot.slope > 0)
				y = -y;
			break;
		case 180:
			y = spot_length / (Math.abs(spot.slope) + 1);
			x = spot_length - y;
			if (spot.slope > 0)
				x = -x;
			break;
		case 270:
			x = spot_length / (Math.abs(spot.slope) + 1);
			y = spot_length - x;
			x = -x;
			if (spot.slope < 0)
				y = -y;
			break;
		case 360:
			y = spot_length / (Math.abs(spot.slope) + 1);
			x = spot_length - y;
			y = -y;
			if (spot.slope < 0)
			{
				x = -x;
			}
			break;
		}
		// Only box is shifted; this line's own slope and intercept keep their default values.
		box = new LineSegment((spot.box.getStartX() + x), (spot.box.getStartY() + y),
				(spot.box.getEndX() + x), (spot.box.getEndY() + y));
		fitted = false;
	}

	public TextLine(TextLine vertical_line, LineSegment seg, int layer)
	{
		// Built complete, so trace leaves seg unchanged; the length comes from vertical_line.
		complete = true;
		reversed = false;
		this.layer = layer;
		resetSums();
		fitted = false;
		box = seg;
		sumValues = 0;
		valueCount = 0;
		subLines = null;
		lockedLength = vertical_line.getLength();
	}

	public TextLine(LineSegment s, int layer)
	{
		// Wraps an existing segment with an empty point list, so getLength returns 0 until points
		// are added.
		this.layer = layer;
		resetSums();
		points = new ArrayList<Rect>();
		sumValues = 0;
		valueCount = 0;
		subLines = null;
		box = s;
	}

	/**
	 * Empties the points and sub-lines but leaves the sums, totalLength, fitted and box as they
	 * were.
	 */
	public void reset()
	{
		// starting over
		points.clear();
		if (subLines != null)
		{
			subLines.clear();
			subLines = null;
		}
	}

	public void clearSubLines()
	{
		// Unlike reset, keeps the list object so later addSubLine calls reuse it.
		if (subLines != null)
			subLines.clear();
	}

	public boolean acceptsPoint(Rect r, boolean firstLine)
	{
		// does r fit into this line?
		boolean vertical = (angle == 90 || angle == 270);
		Rect p = points.get(points.size() - 1);
		// Tolerance is the current length over 6 for a first line, over 2 otherwise; e.g. length
		// 12 gives 2 or 6.
		int len = getLength() / (firstLine ? 6 : 2);
		// The step along the line, compared by top for angles 90 and 270 and by left otherwise,
		// must stay within tolerance of the last point.
		if (vertical)
		{
			if (Math.abs(r.top - p.top) > len)
			{
				return false;
			}
		}
		else
		{
			if (Math.abs(r.left - p.left) > len)
			{
				return false;
			}
		}

		// Each window across a finder pattern keeps about the thickness of the one before, so a
		// wider false window that only shares its leading edge starts a line of its own.
		if (firstLine && Math.abs(vertical ? r.width - p.width : r.height - p.height) >= len)
			return false;
		// try to grow the line
		if (points.size() == 1)
		{
			// With one point there is no fit yet: a first line needs matching cross position and
			// thickness, other lines only need the cross ranges to overlap, counting both last
			// pixels.
			if (firstLine)
			{
				if (vertical)
					return (Math.abs(r.left - p.left) < len)
							&& (Math.abs(r.width - p.width) < len);
				return (Math.abs(r.top - p.top) < len)
						&& (Math.abs(r.height - p.height) < len);
			}
			if (vertical)
				return (p.left <= r.left + r.width - 1)
						&& (r.left <= p.left + p.width - 1);
			return (p.top <= r.top + r.height - 1)
					&& (r.top <= p.top + p.height - 1);
		}

		if (vertical) // line direction is down
		{
			// Predicts x from the running fit at r.top and compares it with the same edge addPoint
			// feeds into the sums, left or right by angle and reversed.
			double linear = computeSlope(vertical) * r.top + computeIntercept(vertical);
			if ((reversed && angle == 90) || (!reversed && angle == 270))
			{
				return (Math.abs(r.left - linear) < len);
			}
			return (Math.abs((r.left + r.width - 1) - linear) < len);
		}
		// else line direction is right
		double linear = computeSlope(vertical) * r.left + computeIntercept(vertical);
		// Same test for horizontal angles, comparing the top or bottom edge with the predicted y.
		if ((reversed && angle == 180) || (!reversed && angle == 360))
		{
			return (Math.abs(r.top - linear) < len);
		}
		return (Math.abs((r.top + r.height - 1) - linear) < len);
	}

	public boolean canPair(TextLine line2, int mode, int kind)
	{
		// can line2 follow this line in the same direction?
		if (angle != line2.getAngle())
			return false;
		// Mode 1 needs equal layers and rejects layer 128, mode 2 needs different layers, any
		// other mode skips the layer test.
		int layer2 = line2.getLayer();
		if (mode == 1)
		{
			if (layer != layer2 || layer == 128)
				return false;
		}
		else if (mode == 2 && layer == layer2)
			return false;
		// Box midpoints decide order: line2's midpoint needs larger x for angle 90, larger y for
		// 180, smaller x for 270 and smaller y for 360.
		double mid_x = (getStart().x + getEnd().x) / 2d;
		double mid_y = (getStart().y + getEnd().y) / 2d;
		double mid_x2 = (line2.getStart().x + line2.getEnd().x) / 2d;
		double mid_y2 = (line2.getStart().y + line2.getEnd().y) / 2d;
		// line2 must lie ahead of this line
		switch (angle)
		{
		case 90:
			if (mid_x >= mid_x2)
				return false;
			break;
		case 180:
			if (mid_y >= mid_y2)
				return false;
			break;
		case 270:
			if (mid_x <= mid_x2)
				return false;
			break;
		case 360:
			if (mid_y <= mid_y2)
				return false;
			break;
		}
		boolean vertical = (angle == 90 || angle == 270);
		// Kinds 13 and 14 use tight length limits and a fixed-gap test at the end; other kinds use
		// loose limits plus slope and projection tests.
		boolean fixedGap = (kind == 13 || kind == 14);
		int len2 = line2.getLength();
		// E.g. len2 30 allows this length from 24 to 33 for kinds 13 and 14, or from 20 to 60
		// otherwise.
		int max_len = fixedGap ? len2 * 11 / 10 : len2 * 2;
		int min_len = fixedGap ? len2 * 8 / 10 : len2 * 2 / 3;
		if (getLength() < min_len || getLength() > max_len)
			return false;
		if (!fixedGap && Math.abs(getSlope() - line2.getSlope()) > 0.3)
			return false;
		// When both lines carry a skew, the distance between the two fits, taken at this line's
		// start, must lie within 4 lengths of length * skew for each line.
		if (skew != 0 && line2.skew != 0)
		{
			double distance;
			if (vertical)
				distance = Math.abs(getSlope() * getStart().y + getIntercept()
						- (line2.getSlope() * getStart().y + line2.getIntercept()));
			else
				distance = Math.abs(getSlope() * getStart().x + getIntercept()
						- (line2.getSlope() * getStart().x + line2.getIntercept()));
			if (Math.abs(distance - getLength() * skew) > getLength() * 4d)
				return false;
			if (Math.abs(distance - line2.getLength() * line2.skew) > line2.getLength() * 4d)
				return false;
		}
		// Both attached blocks must agree by matchesAt; if either line has no block this test is
		// skipped.
		if (getAttachment() != null && line2.getAttachment() != null)
		{
			OrientedBlock block1 = getAttachment();
			OrientedBlock block2 = line2.getAttachment();
			if (block1 == null || block2 == null)
				return false;
			if (!block1.matchesAt(block2))
				return false;
		}
		if (!fixedGap)
		{
			// project this line's middle onto line2
			double slope1 = getSlope();
			double slope2 = line2.getSlope();
			double intercept2 = line2.getIntercept();
			// The foot is where the perpendicular to this line through its midpoint meets line2,
			// using x = slope * y + intercept for angles 90 and 270.
			double foot_x, foot_y;
			if (vertical)
			{
				foot_y = (slope1 * mid_x + mid_y - slope1 * intercept2) / (1d + slope1 * slope2);
				foot_x = slope2 * foot_y + intercept2;
			}
			else
			{
				foot_x = (slope1 * mid_y + mid_x - slope1 * intercept2) / (1d + slope1 * slope2);
				foot_y = slope2 * foot_x + intercept2;
			}
			double span = line2.getStart().distanceTo(line2.getEnd());
			double to_start = line2.getStart().distanceTo(foot_x, foot_y);
			double to_end = line2.getEnd().distanceTo(foot_x, foot_y);
			// Accepts a foot closer than span to both ends of line2, or one whose distance from
			// either end differs from span by less than this line's length.
			if (to_start < span && to_end < span)
				return true;
			double tolerance = getLength();
			return Math.abs(to_start - span) < tolerance
					|| Math.abs(to_end - span) < tolerance;
		}
		// Fixed-gap kinds: midpoints must be at least 65 apart across the lines, drifting sideways
		// at most 0.175 per unit of that distance.
		if (vertical)
		{
			if (Math.abs(mid_x2 - mid_x) < 65d)
				return false;
			if (Math.abs((mid_y2 - mid_y) / (mid_x2 - mid_x)) > 0.175)
				return false;
		}
		else
		{
			if (Math.abs(mid_y2 - mid_y) < 65d)
				return false;
			if (Math.abs((mid_x2 - mid_x) / (mid_y2 - mid_y)) > 0.175)
				return false;
		}
		// The gap is tested against multiples of the mean length; e.g. avg_len 10 and gap 150 pass
		// kind 13 (110 to 180) and kind 14 (120 to 200).
		int gap = (int) Math.abs(vertical ? mid_x2 - mid_x : mid_y2 - mid_y);
		int avg_len = (getLength() + line2.getLength()) / 2;
		if (kind == 13)
			return (gap >= avg_len * 6 && gap <= avg_len * 9)
					|| (gap >= avg_len * 11 && gap <= avg_len * 18);
		if (kind == 14)
			return gap >= avg_len * 12 && gap <= avg_len * 20;
		return false;
	}

	public boolean overlaps(TextLine line2)
	{
		// are they approximately the same line?
		if (this == line2)
			return true;
		// Reads lockedLength directly rather than getLength, so the tolerance is a quarter of the
		// locked thickness.
		double threshold = lockedLength / 4d;
		if (Math.abs(box.getStart().x - line2.box.getStart().x) < threshold
				&& Math.abs(box.getStart().y - line2.box.getStart().y) < threshold
				&& Math.abs(box.getEnd().x - line2.box.getEnd().x) < threshold
				&& Math.abs(box.getEnd().y - line2.box.getEnd().y) < threshold)
			return true;
		// Otherwise any endpoint lying within tolerance of the other segment, by
		// LineSegment.distanceTo, counts as overlap.
		double d1 = box.distanceTo(line2.box.getStart());
		double d2 = box.distanceTo(line2.box.getEnd());
		double d3 = line2.box.distanceTo(box.getStart());
		double d4 = line2.box.distanceTo(box.getEnd());
		d1 = Math.min(d1, d2);
		d2 = Math.min(d3, d4);
		return Math.min(d1, d2) < threshold;
	}

	public boolean isNear(int coord)
	{
		if (points.size() == 0)
			return false;
		Rect p = points.get(points.size() - 1);
		// Compares coord with the last point's position along the line, within one length.
		return Math.abs(((angle == 90 || angle == 270) ? p.top : p.left) - coord) < getLength();
	}

	public boolean fitLine()
	{
		// fit a line through the points,
		// discarding the farthest point until the rest fit.
		if (fitted)
			return true;
		// Set before fitting, so any later call returns true without refitting, whatever this call
		// returned.
		fitted = true;
		boolean vertical = (angle == 90 || angle == 270);
		while (points.size() >= 3) // discard worst pixel. if lucky, done.
		{
			slope = computeSlope(vertical);
			intercept = computeIntercept(vertical);
			// 32767 and -1 seed the min and max scans of the coordinate along the line.
			int min_x = 32767, max_x = -1, min_y = 32767, max_y = -1, drop = -1, drop_x = -1, drop_y = -1, drop_distance = -1;
			double max_yoff = 0;
			for (int i = 0; i < points.size(); ++i)
			{
				Rect r = points.get(i);
				int thickness = vertical ? r.width : r.height;
				int r_x = r.left, r_y = r.top;
				// Uses the same edge as addPoint, so residuals agree with the sums being fitted.
				if (reversed)
				{
					if (angle == 270)
						r_x += thickness - 1;
					if (angle == 360)
						r_y += thickness - 1;
				}
				else
				{
					if (angle == 90)
						r_x += thickness - 1;
					if (angle == 180)
						r_y += thickness - 1;
				}
				double pointOffset;
				if (vertical)
				{
					if (r_y < min_y)
						min_y = r_y;
					if (r_y > max_y)
						max_y = r_y;
					pointOffset = ((double) r_x) - (slope * ((double) r_y))
							- intercept;
				}
				else
				{
					if (r_x < min_x)
						min_x = r_x;
					if (r_x > max_x)
						max_x = r_x;
					pointOffset = ((double) r_y) - (slope * ((double) r_x))
							- intercept;
				}
				// Keeps the index, edge coordinates and thickness of the worst point so it can be
				// removed exactly from the sums.
				if (Math.abs(pointOffset) > max_yoff)
				{
					drop = i;
					drop_distance = thickness;
					drop_x = r_x;
					drop_y = r_y;
					max_yoff = Math.abs(pointOffset);
				}
			}
			// Accepts when every residual is at most a quarter of the length; box then spans the
			// smallest to largest coordinate along the line, with the cross coordinate read from
			// the fit.
			if (max_yoff <= getLength() / 4d)
			{
				if (vertical) // line direction is down
				{
					box = new LineSegment((slope * min_y + intercept), min_y,
							(slope * max_y + intercept), max_y);
				}
				else
				// line direction is right
				{
					box = new LineSegment(min_x, (slope * min_x + intercept), max_x,
							(slope * max_x + intercept));
				}
				return true;
			}
			// something is wrong. try deleting the farthest yoff point
			points.remove(drop);
			// take it out of the sums, then recalculate
			accumulate(drop_x, drop_y, -1);
			// Removes the thickness addPoint added, so an unlocked getLength stays the average of
			// the remaining points.
			totalLength -= drop_distance;
		}
		// Fewer than 3 points left means no acceptable fit was found.
		return false;
	}

	public void trace(ImageScanner matrix, int[] lase)
	{
		if (complete) // don't trace if complete
			return;

		boolean vertical = (angle == 90 || angle == 270);

		// ou_x and ou_y are the half-extent of each cross sample line: lockedLength / (slope^2 +
		// 1) across the line and lockedLength * slope / (slope^2 + 1) along it; e.g. slope 0 and
		// lockedLength 10 give 10 and 0.
		double unit = Math.sqrt((slope * slope) + 1);
		double inv_unit = 1d / unit;
		double skew_u = slope / unit;
		double length_ou = lockedLength * inv_unit;

		int ou_x = (int) ((vertical) ? (length_ou * inv_unit) : (length_ou * skew_u)), ou_y = (int) ((vertical) ? (length_ou * skew_u)
				: (length_ou * inv_unit));

		if (reversed)
		{
			if (angle == 90 || angle == 360)
				ou_y = -ou_y;
			if (angle == 180 || angle == 270)
				ou_x = -ou_x;
		}
		else
		{
			if (angle == 90 || angle == 360)
				ou_x = -ou_x;
			if (angle == 180 || angle == 270)
				ou_y = -ou_y;
		}

		// With a block attached, box goes to drawOn with the offset doubled when not reversed, and
		// no profile tracing happens.
		if (attachment != null) // if there's an oriented block
		{
			if (!reversed)
			{
				ou_x *= 2;
				ou_y *= 2;
			}
			attachment.drawOn(box, -ou_x, -ou_y);
			complete = true;
			return;
		}

		// average values
		int traces = 0;
		// checkProfile's threshold equals the across component of the offset, lockedLength /
		// (slope^2 + 1).
		int laser_toggle_threshold = (int) ((length_ou * inv_unit));
		double[] profile = new double[sampleCount - 3];
		for (int i = 0; i < sampleCount - 3; ++i)
			profile[i] = 0;

		int first = (int) ((vertical) ? box.getStart().y : box.getStart().x);
		int last = (int) ((vertical) ? box.getEnd().y : box.getEnd().x);
		// Tally pass over the fitted span: each cross line checkProfile accepts adds its run
		// widths to profile and counts in traces.
		for (int i = first; i <= last; ++i)
		{
			int line_x = (int) ((vertical) ? (slope * i + intercept) : i), line_y = (int) ((vertical) ? i
					: (slope * i + intercept));
			int checking = laser_toggle_threshold;
			int gap_count = matrix.traceLine(line_x - ou_x, line_y - ou_y,
					line_x + ou_x, line_y + ou_y, lase, layer, layer);
			if (checkProfile(-1, profile, gap_count, lase, checking))
				++traces;
		}

		// average
		if (traces > 0)
		{
			// With traces 0 the profile stays zero and the walks below pass mode 0, which checks
			// the run layout but not the widths.
			for (int i = 0; i < sampleCount - 3; ++i)
				profile[i] /= traces;
		}

		// walk backwards until the profile stops matching
		int index = first + 2, top_index = first + 1;
		// While matches are contiguous index equals top_index + 1; a lone match after a miss
		// leaves index behind, so one stray match does not move the end. E.g. matches from first
		// down to first - 5 with checking 10 break at first - 11 and give found = first - 5.
		for (int i = first;; --i)
		{
			int line_x = (int) ((vertical) ? (slope * i + intercept) : i), line_y = (int) ((vertical) ? i
					: (slope * i + intercept));
			int checking = laser_toggle_threshold;
			int gap_count = matrix.traceLine(line_x - ou_x, line_y - ou_y,
					line_x + ou_x, line_y + ou_y, lase, layer, layer);
			if (checkProfile(traces, profile, gap_count, lase, checking))
			{
				if (i == top_index - 1 || top_index == index - 1)
					index = top_index;
				top_index = i;
			}
			else if (((top_index == index - 1) ? (top_index - i) : (index - i)) > checking / 2)
				break;
		}
		// return found segment
		int found = (top_index == index - 1) ? top_index : index;
		// The start only moves outward; if no match passes first, the fitted start stays.
		if (found < first)
		{
			if (vertical) // line direction is down
			{
				box.setStartX(slope * found + intercept);
				box.setStartY(found);
			}
			else
			// line direction is right
			{
				box.setStartX(found);
				box.setStartY(slope * found + intercept);
			}
		}

		// walk forwards until the profile stops matching
		index = last - 2;
		top_index = last - 1;
		// Mirror of the backward walk, moving past last and only ever extending the end.
		for (int i = last;; ++i)
		{
			int line_x = (int) ((vertical) ? (slope * i + intercept) : i), line_y = (int) ((vertical) ? i
					: (slope * i + intercept));
			int checking = laser_toggle_threshold;
			int gap_count = matrix.traceLine(line_x - ou_x, line_y - ou_y,
					line_x + ou_x, line_y + ou_y, lase, layer, layer);
			if (checkProfile(traces, profile, gap_count, lase, checking))
			{
				if (i == top_index + 1 || top_index == index + 1)
					index = top_index;
				top_index = i;
			}
			else if (((top_index == index + 1) ? (i - top_index) : (i - index)) > checking / 2)
				break;
		}

		// return found segment
		found = (top_index == index + 1) ? top_index : index;
		if (found > last)
		{
			if (vertical) // line direction is down
			{
				box.setEndX(slope * found + intercept);
				box.setEndY(found);
			}
			else
			// line direction is right
			{
				box.setEndY(slope * found + intercept);
				box.setEndX(found);
			}
		}
		complete = true;
	}

	private boolean checkProfile(int mode, double[] profile, int gap_count,
			int[] gap_widths, int thresh)
	{
		// start run with black area
		int total = 0, i = 0;
		// Finds the run where the cumulative width first reaches 3/4 of thresh; it must sit at an
		// odd index and be at least thresh / 2 wide. E.g. thresh 8 with widths 2, 5 reaches 7 at
		// index 1 and passes; widths 2, 3, 5 reach 10 at index 2 and fail.
		while (i < gap_count)
		{
			total += gap_widths[i];
			if (total >= thresh * 3 / 4)
				break;
			++i;
		}
		if (i == gap_count)
			return false; // ran out of elements
		if (i % 2 == 0)
			return false; // gap fits in the wrong slot
		if (gap_widths[i] < thresh / 2)
			return false; // gap is too narrow
		// start shifting samples
		int index = i + 1;
		// Only the first sampleCount - 3 of the remaining runs enter the profile.
		if (gap_count - index < sampleCount - 2
				|| gap_count - index > sampleCount + 2)
			return false; // too many or too few rows left
		// Mode -1 adds widths into profile, a positive mode rejects any width under half or over
		// double its profile value, and mode 0 checks only the layout above.
		if (mode == -1) // tally
		{
			for (int j = index; j < index + sampleCount - 3; ++j)
				profile[j - index] += gap_widths[j];
		}
		if (mode > 0) // compare
		{
			for (int j = 0; j < sampleCount - 3; ++j)
			{
				if (gap_widths[j + index] * 2d < profile[j]
						|| gap_widths[j + index] > profile[j] * 2d)
					return false;
			}
		}
		return true;
	}

	public int getLayer()
	{
		return layer;
	}

	public int getAngle()
	{
		return angle;
	}

	public int getBandWidth()
	{
		return bandWidth;
	}

	public Point getStart()
	{
		return box.getStart();
	}

	public Point getEnd()
	{
		return box.getEnd();
	}

	public double getSlope()
	{
		return slope;
	}

	private void resetSums()
	{
		sumX = 0;
		sumY = 0;
		sumXY = 0;
		sumXX = 0;
		sumYY = 0;
	}

	private void accumulate(double x, double y, int weight)
	{
		sumX += weight * x;
		sumY += weight * y;
		sumXY += weight * x * y;
		sumXX += weight * x * x;
		sumYY += weight * y * y;
	}

	public double computeSlope(boolean swap)
	{
		// Least-squares slope from the running sums; with swap set x is regressed on y. With one
		// point the denominator is zero in double arithmetic.
		int n = points.size();
		if (swap)
			return (n * sumXY - sumX * sumY) / (n * sumYY - sumY * sumY);
		return (n * sumXY - sumX * sumY) / (n * sumXX - sumX * sumX);
	}

	public double getIntercept()
	{
		return intercept;
	}

	public double computeIntercept(boolean swap)
	{
		// Matching intercept, so the fit is x = slope * y + intercept when swap is set.
		int n = points.size();
		if (swap)
			return (sumYY * sumX - sumXY * sumY) / (n * sumYY - sumY * sumY);
		return (sumXX * sumY - sumXY * sumX) / (n * sumXX - sumX * sumX);
	}

	public int getLength()
	{
		if (points.size() == 0) // empty
			return 0;
		if (lockedLength != -1) // locked length
			return lockedLength;
		return totalLength / points.size(); // transient length value
	}

	public void lockLength()
	{
		// Freezes the current average thickness; later addPoint calls or fitLine drops no longer
		// change getLength.
		lockedLength = getLength();
	}

	public int getAverage()
	{
		// Integer mean of the values given to addSample, or 0 when none were given.
		if (valueCount == 0)
			return 0;
		return (sumValues / valueCount);
	}

	public void addSample(int avg)
	{
		sumValues += avg;
		++valueCount;
	}

	public ArrayList<Rect> getPoints()
	{
		return points;
	}

	public void addPoint(Rect r)
	{
		// A rectangle whose top-left equals the last point's is ignored, so repeats do not weigh
		// on the fit.
		if (points.size() > 0)
		{
			Rect p = points.get(points.size() - 1);
			if (p.left == r.left && p.top == r.top)
				return;
		}
		// The fitted edge is the right one for angle 90 and reversed 270, the bottom one for angle
		// 180 and reversed 360, and otherwise the top-left corner.
		totalLength += (angle == 90 || angle == 270) ? r.width : r.height;
		int r_x = r.left, r_y = r.top;
		if ((angle == 90 && !reversed) || (angle == 270 && reversed))
		{
			r_x += r.width - 1;
			accumulate(r_x, r_y, 1);
			points.add(r);
			return;
		}
		if ((angle == 180 && !reversed) || (angle == 360 && reversed))
			r_y += r.height - 1;
		accumulate(r_x, r_y, 1);
		points.add(r);
	}

	public Rect mergePoints()
	{
		// The union is computed once and cached, so points added or dropped afterwards are not
		// reflected.
		if (merged == null)
		{
			merged = points.get(0);
			for (int i = 0; i < points.size(); ++i)
				merged = merged.union(points.get(i));
		}
		return merged;
	}

	public Rect getCorner()
	{
		return box.getBounds();
	}

	/**
	 * Null until the first addSubLine, and again after reset.
	 */
	public ArrayList getSubLines()
	{
		return subLines;
	}

	public void addSubLine(TextLine line)
	{
		if (subLines == null)
			subLines = new ArrayList();
		subLines.add(line);
	}

	public OrientedBlock getAttachment()
	{
		return attachment;
	}

	public void setAttachment(OrientedBlock p_attachment)
	{
		attachment = p_attachment;
	}
}
