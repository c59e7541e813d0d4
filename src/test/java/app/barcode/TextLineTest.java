package app.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The line fit that every row reader's start and stop lines go through. */
class TextLineTest {

    @Test
    void aFitDropsAStrayPointAndKeepsTheLineOfTheOthers() {
        // the left edges of windows down the rows 0 to 29, along x = 10 + y / 10, and one far off
        TextLine line = new TextLine(90, 0, new Rect(10, 0, 20, 1), true, 0, 4, 128);
        for (int y = 1; y < 30; y++)
            line.addPoint(new Rect((y == 15) ? 40 : 10 + y / 10, y, 20, 1));
        assertTrue(line.fitLine());
        assertEquals(29, line.getPoints().size());
        assertEquals(0.1, line.getSlope(), 0.02);
        assertEquals(10, line.getStart().x, 1);
        assertEquals(12, line.getEnd().x, 1);
    }
}
