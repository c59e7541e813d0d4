/*
 * Holds one detected block as a fitted line y = slope*x + intercept, where the block's pixel
 * positions map to x through offsetX and scaleX, along with its rotation angle, size, shift and
 * flags. matchesAt decides whether two blocks with the same angle and size lie the expected
 * distance apart, and may write a newly estimated shift into both. isDuplicateOf tests whether two
 * blocks sit at nearly the same spot with a similar module width. drawOn turns the line into
 * segment endpoints in image coordinates.
 */
package app.barcode;

public class OrientedBlock {
    private double slope;
    private double intercept;
    private double scaleX;
    private double offsetX;
    public double scale;
    private TextLine owner;
    private int shift;
    private int flags;
    private int moduleWidth;
    private int angle;
    private int size;
    private ImageScanner extra;

    /**
     * The angle is read from the owning TextLine once, here. getModuleWidth reads the owner's
     * layer on each call, which is a separate value from the moduleWidth field set here.
     */
    public OrientedBlock(TextLine textLine, int size, int shift, int flags, double slope, double intercept, int moduleWidth, double scaleX, double offsetX, ImageScanner extra) {
        this.owner = textLine;
        this.angle = textLine.getAngle();
        this.size = size;
        this.shift = shift;
        this.flags = flags;
        this.slope = slope;
        this.intercept = intercept;
        this.moduleWidth = moduleWidth;
        this.scaleX = scaleX;
        this.offsetX = offsetX;
        this.extra = extra;
    }

    /**
     * This constructor leaves owner null and angle, size, shift, flags and moduleWidth at zero, so
     * getModuleWidth and isDuplicateOf need an instance built by the other constructor.
     */
    public OrientedBlock(double slope, double intercept, double scaleX, double offsetX) {
        this.slope = slope;
        this.intercept = intercept;
        this.scaleX = scaleX;
        this.offsetX = offsetX;
    }

    public boolean matchesAt(OrientedBlock other) {
        if (this.angle == other.angle && this.size == other.size) {
            if (this.shift == other.shift) {
                // With equal shifts, computeMatch returns 0 only when the distance and direction
                // checks pass, and -1 otherwise.
                return (this.computeMatch(other) == 0);
            }
            // This path changes both blocks: the shifts are set to -1 so computeMatch estimates
            // one from the distance. An estimate is stored in both blocks, and on failure the old
            // shifts are put back.
            int t1 = this.shift;
            int t2 = other.shift;
            this.shift = -1;
            other.shift = -1;
            int s = this.computeMatch(other);
            if (s != -1) {
                this.shift = s;
                other.shift = s;
                return true;
            }
            this.shift = t1;
            other.shift = t2;
            return false;
        }
        return false;
    }

    private int computeMatch(OrientedBlock other) {
        // Each centre is its line evaluated at the block's middle, size/2 in integer division
        // (size 7 gives 3).
        double x1 = ((double)(this.size / 2) - this.offsetX) / this.scaleX;
        double y1 = this.slope * x1 + this.intercept;
        double x2 = ((double)(this.size / 2) - other.offsetX) / other.scaleX;
        double y2 = other.slope * x2 + other.intercept;
        
        double dist = Math.sqrt((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1));
        // factor is the cosine of the line's angle, so delta is the module width projected onto x.
        double factor = 1.0 / Math.sqrt(this.slope * this.slope + 1.0);
        double delta = Math.abs((double)this.moduleWidth * factor);
        
        int shiftVal = 0;
        if (this.shift == -1) {
            // For example, dist 50 and delta 10 give 4.5, truncated to 4. Estimates outside 1..30
            // become -1.
            shiftVal = (int)(dist / delta - 0.5);
            if (shiftVal < 1 || shiftVal > 30) {
                shiftVal = -1;
            }
        } else {
            // For a known shift, dist must lie within 3/4 to 4/3 of delta*(shift+1). For example,
            // shift 2 and delta 10 allow 22.5..40, and a pass returns 0.
            double lower = delta * (this.shift + 1) * 3.0 / 4.0;
            double upper = delta * (this.shift + 1) * 4.0 / 3.0;
            if (dist < lower || dist > upper) {
                return -1;
            }
        }
        // Angles 90 and 180 need the other centre at an equal or larger y, and 270 and 360 at an
        // equal or smaller y. Other angles skip this check.
        if (this.angle == 90 || this.angle == 180) {
            if (y2 < y1) {
                return -1;
            }
        } else if ((this.angle == 270 || this.angle == 360) && y1 < y2) {
            return -1;
        }
        return shiftVal;
    }

    public boolean isDuplicateOf(OrientedBlock other) {
        if (this.angle == other.angle && this.size == other.size && this.shift == other.shift && this.flags == other.flags && this.getModuleWidth() == other.getModuleWidth()) {
            // Ratio test in integer division: an other width of 8 accepts this width from 6 to 10.
            if (Math.abs(this.moduleWidth) < Math.abs(other.moduleWidth * 3 / 4) || Math.abs(this.moduleWidth) > Math.abs(other.moduleWidth * 4 / 3)) {
                return false;
            }
            double x1 = ((double)(this.size / 2) - this.offsetX) / this.scaleX;
            double y1 = this.slope * x1 + this.intercept;
            double x2 = ((double)(this.size / 2) - other.offsetX) / other.scaleX;
            double y2 = other.slope * x2 + other.intercept;
            // Both centres must lie within half this module width, halved in integer division, on
            // each axis.
            return Math.abs(x1 - x2) < (double)Math.abs(this.moduleWidth / 2) && Math.abs(y1 - y2) < (double)Math.abs(this.moduleWidth / 2);
        }
        return false;
    }

    public void drawOn(LineSegment segment, int xOffset, int yOffset) {
        // The endpoints are the line evaluated at x positions 0.5 and size+0.5.
        double x1 = (0.5 - this.offsetX) / this.scaleX;
        double y1 = this.slope * x1 + this.intercept;
        double x2 = ((double)this.size + 0.5 - this.offsetX) / this.scaleX;
        double y2 = this.slope * x2 + this.intercept;
        
        // For 90 and 270 the line is held with its axes swapped, so x and y trade places before
        // the offsets are added.
        if (this.angle == 90 || this.angle == 270) {
            segment.setStartX(y1 + (double)xOffset);
            segment.setStartY(x1 + (double)yOffset);
            segment.setEndX(y2 + (double)xOffset);
            segment.setEndY(x2 + (double)yOffset);
        } else {
            segment.setStartX(x1 + (double)xOffset);
            segment.setStartY(y1 + (double)yOffset);
            segment.setEndX(x2 + (double)xOffset);
            segment.setEndY(y2 + (double)yOffset);
        }
    }

    public int getSize() {
        return this.size;
    }

    public int getShift() {
        return this.shift;
    }

    public int getFlags() {
        return this.flags;
    }

    public double getSlope() {
        return this.slope;
    }

    public double getIntercept() {
        return this.intercept;
    }

    public double getScaleX() {
        return this.scaleX;
    }

    public double getOffsetX() {
        return this.offsetX;
    }

    public ImageScanner getExtra() {
        return this.extra;
    }

    public int getModuleWidth() {
        return this.owner.getLayer();
    }
}
