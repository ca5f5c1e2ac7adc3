package eu.dradelio.mfp1.core;

import java.io.Serializable;

/**
 * Holds a complete set of detailed print settings.
 */
public class DetailSettings implements Serializable {
    /**
     * SettingsManager writes this class whole with Java serialization. No serialVersionUID is
     * declared, so adding, removing, renaming or retyping a field changes the computed one. Files
     * saved before such a change then fail to load.
     */
    private int paperId;
    private int tray;
    private int copies;
    private boolean isDuplexFlag;
    private boolean flagE;
    private int colorMode;
    private int paperSize;
    private boolean flagH;
    private int scale;
    private int quality;
    private int density;
    private boolean borderless;
    private boolean collate;
    private boolean negative;
    private int contrast;
    private boolean reverse;
    private int brightness;
    private boolean mirror;
    private int tone;
    private int sharpness;
    private int gamma;
    private boolean flagV;
    private int saturation;
    private boolean flagX;
    private int margin;

    public DetailSettings() {
    }

    /**
     * Only the paper table id, tray, size, quality and density come from the arguments. colorMode
     * starts at 1, every other number at 0 and every flag at false.
     */
    public DetailSettings(int paperId, int tray, int paperSize, int quality, int density) {
        this.paperId = paperId;
        this.tray = tray;
        this.copies = 0;
        this.isDuplexFlag = false;
        this.flagE = false;
        this.colorMode = 1;
        this.paperSize = paperSize;
        this.flagH = false;
        this.scale = 0;
        this.quality = quality;
        this.density = density;
        this.borderless = false;
        this.collate = false;
        this.negative = false;
        this.contrast = 0;
        this.reverse = false;
        this.brightness = 0;
        this.mirror = false;
        this.tone = 0;
        this.sharpness = 0;
        this.gamma = 0;
        this.flagV = false;
        this.saturation = 0;
        this.flagX = false;
        this.margin = 0;
    }

    /**
     * Every field is taken from src through copyFrom, so src must not be null.
     */
    public DetailSettings(DetailSettings src) {
        copyFrom(src);
    }


    /**
     * Get the id of the paper table these settings belong to.
     *
     * @return Paper table id
     */
    public int getPaperId() {
        // SettingsManager.getCurrentSetting compares this id with the selected printer's index. A
        // mismatch replaces the custom setting with the first preset.
        return paperId;
    }

    /**
     * Set colour mode for copy.
     *
     * @param mode Mode for copy
     */
    public void setColorMode(int mode) {
        colorMode = mode;
    }

    /**
     * Set borderless for copy.
     *
     * @param flag True for borderless
     */
    public void setBorderless(boolean flag) {
        borderless = flag;
    }

    /**
     * Get the selected tray.
     *
     * @return Tray
     */
    public int getTray() {
        return tray;
    }

    /**
     * Set paper size of copy source.
     *
     * @param size Size
     */
    public void setPaperSize(int size) {
        paperSize = size;
    }

    /**
     * Set collate for copy.
     *
     * @param flag True for collate
     */
    public void setCollate(boolean flag) {
        collate = flag;
    }

    /**
     * Get color mode for copy.
     *
     * @return Mode
     */
    public int getColorMode() {
        return colorMode;
    }

    /**
     * Set Scale for copy.
     *
     * @param value Value set scale for copy
     */
    public void setScale(int value) {
        scale = value;
    }

    /**
     * Set Negative for copy.
     *
     * @param flag True for negative
     */
    public void setNegative(boolean flag) {
        negative = flag;
    }

    /**
     * Get size of copy source.
     *
     * @return Size
     */
    public int getPaperSize() {
        return paperSize;
    }

    /**
     * Set copy quality
     *
     * @param value Quality
     */
    public void setQuality(int value) {
        quality = value;
    }

    public void setReverse(boolean flag) {
        reverse = flag;
    }

    /**
     * Get scale value for copy.
     *
     * @return Value scale for copy
     */
    public int getScale() {
        return scale;
    }

    /**
     * Set density of copy.
     *
     * @param value Density
     */
    public void setDensity(int value) {
        density = value;
    }

    /**
     * Set mirror for copy.
     *
     * @param flag True for mirror
     */
    public void setMirror(boolean flag) {
        mirror = flag;
    }

    /**
     * Get Quality for copy.
     *
     * @return Quality
     */
    public int getQuality() {
        return quality;
    }

    /**
     * Set Contrast for copy.
     *
     * @param value Value set contrast for copy
     */
    public void setContrast(int value) {
        contrast = value;
    }

    /**
     * Get density of copy.
     *
     * @return Density
     */
    public int getDensity() {
        return density;
    }

    /**
     * Set Sharpness for copy.
     *
     * @param value Value set Sharpness for copy
     */
    public void setSharpness(int value) {
        sharpness = value;
    }

    /**
     * Check Borderless for copy.
     *
     * @return Borderless flag
     */
    public boolean isBorderless() {
        return borderless;
    }

    /**
     * Check Collate for copy.
     *
     * @return true for collate
     */
    public boolean isCollate() {
        return collate;
    }

    /**
     * Check Negative for copy.
     *
     * @return true for negative
     */
    public boolean isNegative() {
        return negative;
    }

    /**
     * Get Contrast for copy.
     *
     * @return Contrast
     */
    public int getContrast() {
        return contrast;
    }

    /**
     * Check Reverse.
     *
     * @return true for reverse
     */
    public boolean isReverse() {
        return reverse;
    }

    /**
     * Check Mirror for copy.
     *
     * @return true for mirror
     */
    public boolean isMirror() {
        return mirror;
    }

    /**
     * Get Sharpness for copy.
     *
     * @return Sharpness
     */
    public int getSharpness() {
        return sharpness;
    }

    /**
     * Copy all values from another settings object.
     *
     * @param dst Settings to copy from
     */
    public void copyFrom(DetailSettings dst) {
        // copy all settings
        this.paperId = dst.paperId;
        // Despite its name, dst is only read from and this object is the one written. Every field
        // must be listed, including those with no accessor, or the target keeps its old value for
        // any field that is left out.
        this.tray = dst.tray;
        this.copies = dst.copies;
        this.isDuplexFlag = dst.isDuplexFlag;
        this.flagE = dst.flagE;
        this.colorMode = dst.colorMode;
        this.paperSize = dst.paperSize;
        this.flagH = dst.flagH;
        this.scale = dst.scale;
        this.quality = dst.quality;
        this.density = dst.density;
        this.borderless = dst.borderless;
        this.collate = dst.collate;
        this.negative = dst.negative;
        this.contrast = dst.contrast;
        this.reverse = dst.reverse;
        this.brightness = dst.brightness;
        this.mirror = dst.mirror;
        this.tone = dst.tone;
        this.sharpness = dst.sharpness;
        this.gamma = dst.gamma;
        this.flagV = dst.flagV;
        this.saturation = dst.saturation;
        this.flagX = dst.flagX;
        this.margin = dst.margin;
    }

}
