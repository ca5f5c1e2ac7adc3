package eu.dradelio.mfp1.core;

import java.io.Serializable;

/**
 * Holds the size, offset and margin values of a paper.
 */
public class PaperSize implements Serializable {
    /**
     * The fields are package-private, so copyFrom can read them straight from src, and other
     * classes in this package can bypass the accessors.
     */
    int width;
    int height;
    int zoom;
    int offsetX;
    int offsetY;
    int dpi;
    int marginLeft;
    int marginTop;
    int marginRight;

    /**
     * Construct a paper size. Zoom and dpi start at 1, the right margin at 0.
     *
     * @param width      Page width
     * @param height     Page height
     * @param offsetX    Offset x
     * @param offsetY    Offset y
     * @param marginLeft Margin of left side edge in page
     * @param marginTop  Margin of top side edge in page
     */
    public PaperSize(int width, int height, int offsetX, int offsetY, int marginLeft, int marginTop) {
        this.width = width;
        this.height = height;
        // Zoom and dpi start at 1 and the right margin at 0. The constructor takes no parameters
        // for them, so callers must use the setters to change them.
        zoom = 1;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        dpi = 1;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        marginRight = 0;
    }

    /**
     * Every field, including zoom, dpi and the right margin, comes from src through copyFrom. src
     * must not be null because its fields are read directly.
     */
    public PaperSize(PaperSize src) {
        copyFrom(src);
    }

    /**
     * Get object width.
     *
     * @return Object width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Set zoom.
     *
     */
    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    /**
     * Copy parameter settings.
     *
     * @param src Source info to copy
     */
    public void copyFrom(PaperSize src) {
        // All nine fields are listed here. A field added to the class but not copied keeps its
        // previous value in the target.
        width = src.width;
        height = src.height;
        zoom = src.zoom;
        offsetX = src.offsetX;
        offsetY = src.offsetY;
        dpi = src.dpi;
        marginLeft = src.marginLeft;
        marginTop = src.marginTop;
        marginRight = src.marginRight;
    }

    /**
     * Get object height.
     *
     * @return Object height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Set object offset x.
     *
     */
    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    /**
     * Get zoom.
     *
     * @return zoom
     */
    public int getZoom() {
        return zoom;
    }

    /**
     * Set object offset y.
     *
     */
    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * Get offsetX.
     *
     * @return offsetX
     */
    public int getOffsetX() {
        return offsetX;
    }

    /**
     * Set dpi.
     *
     */
    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    /**
     * Get offsetY.
     *
     * @return offsetY
     */
    public int getOffsetY() {
        return offsetY;
    }

    /**
     * Set marginLeft.
     *
     */
    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    /**
     * Get dpi.
     *
     * @return dpi
     */
    public int getDpi() {
        return dpi;
    }

    /**
     * Set marginTop.
     *
     */
    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    /**
     * Get marginLeft.
     *
     * @return marginLeft
     */
    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * Set marginRight.
     *
     */
    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    /**
     * Get marginTop.
     *
     * @return marginTop
     */
    public int getMarginTop() {
        return marginTop;
    }

    /**
     * Get marginRight.
     *
     * @return marginRight
     */
    public int getMarginRight() {
        return marginRight;
    }
}
