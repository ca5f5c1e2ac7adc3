package eu.dradelio.mfp1.ui.components;

/**
 * The options of one print job. Sizes, types and qualities are indexes into the model's lists in
 * PrintSettings. PrintJobStorage writes each value to its own file in the job's settings folder.
 */
public class JobOptions {
    private int copies;
    private int paperSize;
    private int paperType;
    private int quality;
    private int color;
    private int duplex;
    private int reverse;

    public JobOptions(int copies, int paperSize, int paperType, int quality, int color, int duplex,
                      int reverse) {
        this.copies = copies;
        this.paperSize = paperSize;
        this.paperType = paperType;
        this.quality = quality;
        this.color = color;
        this.duplex = duplex;
        this.reverse = reverse;
    }

    public JobOptions(JobOptions src) {
        this(src.copies, src.paperSize, src.paperType, src.quality, src.color, src.duplex,
                src.reverse);
    }

    public int getCopies() {
        return copies;
    }

    public int getPaperSizeIndex() {
        return paperSize;
    }

    public int getPaperTypeIndex() {
        return paperType;
    }

    public int getQuality() {
        return quality;
    }

    public int getColor() {
        return color;
    }

    /**
     * 0 is one-sided; PrintJobBuilder maps 1 and 2 to its two duplex bindings.
     */
    public int getDuplexMode() {
        return duplex;
    }

    /**
     * The reverse flag. With duplex on and an odd page count, PrintJob puts the blank page first
     * for 0 and last otherwise.
     */
    public int getPageOrder() {
        return reverse;
    }
}
