package app.barcode;

/** Not written yet: finds nothing. */
public class FinderStep extends ScanBase {

    public FinderStep() {
    }

    @Override
    public int measure(int x, int y, int count, int[] runs, int angle, int level) {
        return 32767;
    }

    @Override
    public void link(int count, int[] runs, TextLine primary, TextLine secondary) {
    }

    @Override
    public String lookup(String str) {
        return null;
    }

    @Override
    public int decode(int count) {
        return -1;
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
    public boolean isValid() {
        return false;
    }
}
