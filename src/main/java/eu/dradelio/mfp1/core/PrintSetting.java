/*
 * Stores print settings as integer indexes and turns them into names. Colour, quality, layout and
 * duplex use fixed mappings. Paper type, tray and page labels come from model-specific lists that
 * the PrintSettings singleton provides for paperTableId. Each list lookup returns null when there
 * is no PrintSettings instance or the index is outside the list. pageIndex and defaultValue work
 * as a pair: the last resize-label entry stands for defaultValue, setDefaultValue selects that
 * entry, and getPageValue and getPageText report it.
 */
package eu.dradelio.mfp1.core;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds print settings as indexes and converts them to their names.
 */
public class PrintSetting implements Serializable {
    private String name;
    private boolean isBorderless;
    private boolean isCollated;
    private int sizeCode;
    private int paperIndex;
    private int colorIndex;
    private int qualityIndex;
    /**
     * Chooses which model's lists the paper type, tray and page lookups read; a wrong id gives
     * names from another model's lists.
     */
    private int paperTableId;
    private int paperTypeIndex;
    private int trayIndex;
    private int copies;
    private int pageIndex;
    /**
     * Returned by getPageValue only while pageIndex sits on the last resize entry. The full
     * constructor sets it to 100; the empty constructor leaves it at 0.
     */
    private int defaultValue;
    private int layoutIndex;
    private boolean isDuplex;

    public PrintSetting() {
    }

    /**
     * defaultValue is not a parameter. It starts at 100, which matches getPageValue's other
     * result, so the page value stays 100 until setDefaultValue is called.
     */
    public PrintSetting(String name, boolean isBorderless, boolean isCollated, int sizeCode,
                        int paperIndex, int colorIndex, int qualityIndex, int paperTableId,
                        int paperTypeIndex, int trayIndex, int copies, int pageIndex,
                        int layoutIndex, boolean isDuplex) {
        this.name = name;
        this.isBorderless = isBorderless;
        this.isCollated = isCollated;
        this.sizeCode = sizeCode;
        this.paperIndex = paperIndex;
        this.colorIndex = colorIndex;
        this.qualityIndex = qualityIndex;
        this.paperTableId = paperTableId;
        this.paperTypeIndex = paperTypeIndex;
        this.trayIndex = trayIndex;
        this.copies = copies;
        this.pageIndex = pageIndex;
        this.defaultValue = 100;
        this.layoutIndex = layoutIndex;
        this.isDuplex = isDuplex;
    }

    public int getPaperIndex() {
        return paperIndex;
    }

    public void setPaperIndex(int paperIndex) {
        this.paperIndex = paperIndex;
    }

    public String getPaperIndexText() {
        return String.valueOf(paperIndex);
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setQualityIndex(int qualityIndex) {
        this.qualityIndex = qualityIndex;
    }

    /**
     * Any index other than 0 or 1, negatives included, gives null rather than a fallback, so
     * callers must check for it.
     */
    public String getColorMode() {
        switch (this.colorIndex) {
            case 0:
                return "COLOR";
            case 1:
                return "MONO";
            default:
                return null;
        }
    }

    public void setPaperTypeIndex(int paperTypeIndex) {
        this.paperTypeIndex = paperTypeIndex;
    }

    public int getQualityIndex() {
        return qualityIndex;
    }

    public void setTrayIndex(int trayIndex) {
        this.trayIndex = trayIndex;
    }

    /**
     * Indexes 0 to 3 map in order; anything else gives null.
     */
    public String getQualityName() {
        switch (qualityIndex) {
            case 0:
                return "TEXT";
            case 1:
                return "TEXT_GRAPHICS";
            case 2:
                return "PHOTO";
            case 3:
                return "DRAFT";
            default:
                return null;
        }
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public int getPaperTypeIndex() {
        return paperTypeIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getPaperTypeName() {
        PrintSettings printSettings = PrintSettings.getInstance();
        if (printSettings != null) {
            ArrayList<String> paperTypeNames = printSettings.copyPaperCodesForModel(paperTableId);
            // The range check comes before get so that a stale or negative paperTypeIndex yields
            // null instead of throwing IndexOutOfBoundsException.
            if (paperTypeNames != null && paperTypeIndex >= 0 && paperTypeIndex < paperTypeNames.size()) {
                // replaceAll strips every double quote, so a stored entry of "\"Plain\"" is
                // returned as Plain.
                return new String(paperTypeNames.get(paperTypeIndex)).replaceAll("\"", "");
            }
        }
        return null;
    }

    /**
     * Select the last page entry and set the value it stands for.
     */
    public void setDefaultValue(int defaultValue) {
        PrintSettings printSettings = PrintSettings.getInstance();
        // The argument never picks the page. pageIndex is always moved to the last entry of the
        // model's resize label list, the entry that stands for defaultValue. With 7 entries that is
        // 6, the same index used when no PrintSettings instance exists.
        this.pageIndex = printSettings != null ? printSettings.copyResizeLabelsForModel(paperTableId).size() - 1 : 6;
        // Stored after pageIndex has moved. If pageIndex is later changed through setPageIndex,
        // getPageValue falls back to 100 and ignores this value.
        this.defaultValue = defaultValue;
    }

    public int getTrayIndex() {
        return trayIndex;
    }

    public void setLayoutIndex(int layoutIndex) {
        this.layoutIndex = layoutIndex;
    }

    public String getTrayName() {
        PrintSettings printSettings = PrintSettings.getInstance();
        if (printSettings != null) {
            // Tray names are read from scanPaperCodesListForModel, and the same bounds check and
            // quote stripping apply as for paper types.
            ArrayList<String> trayNames = printSettings.scanPaperCodesListForModel(paperTableId);
            if (trayNames != null && trayIndex >= 0 && trayIndex < trayNames.size()) {
                return new String(trayNames.get(trayIndex)).replaceAll("\"", "");
            }
        }
        return null;
    }

    public int getCopies() {
        return copies;
    }

    public String getCopiesText() {
        // The text is 5 minus copies, with a minimum width of one digit: copies 2 gives "3" and
        // copies 7 gives "-2".
        return String.format("%1d", 5 - this.copies);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageValue() {
        PrintSettings printSettings = PrintSettings.getInstance();
        // pageMax is found the same way as in setDefaultValue, so after setDefaultValue(150) this
        // returns 150. If the label list is empty, pageMax is -1 and pageIndex 0 gives 100.
        int pageMax = printSettings != null ? printSettings.copyResizeLabelsForModel(this.paperTableId).size() - 1 : 6;
        return pageIndex == pageMax ? defaultValue : 100;
    }

    public String getPageText() {
        PrintSettings printSettings = PrintSettings.getInstance();
        if (printSettings != null) {
            ArrayList<String> paperValues = printSettings.copyResizeLabelsForModel(paperTableId);
            if (paperValues != null && pageIndex >= 0 && pageIndex < paperValues.size()) {
                String paperValue = new String(paperValues.get(pageIndex));
                // An empty label at the chosen index stands for the default value, so with
                // defaultValue 150 the text becomes "150".
                if (paperValue.equals("")) {
                    paperValue = String.valueOf(defaultValue);
                }
                return paperValue;
            }
        }
        return null;
    }

    public int getLayoutIndex() {
        return layoutIndex;
    }

    /**
     * Indexes 0 to 4 map to the layout names; anything else gives null.
     */
    public String getLayoutName() {
        switch (layoutIndex) {
            case 0:
                return "ONE";
            case 1:
                return "2UP_PORT";
            case 2:
                return "2UP_LAND";
            case 3:
                return "4UP_PORT";
            case 4:
                return "4UP_LAND";
            default:
                return null;
        }
    }

    /**
     * Unlike the other lookups, this never returns null.
     */
    public String getDuplexText() {
        return isDuplex ? "YES" : "NO";
    }
}
