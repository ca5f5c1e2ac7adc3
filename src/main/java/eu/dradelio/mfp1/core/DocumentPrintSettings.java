/*
 * Singleton holding the print presets allowed for the selected printer and the active PaperSize.
 * It persists the active setting as seven one-number text files in a .docPrintSetting folder under
 * the app's "sprint" external files directory. init builds the preset list, picks a default,
 * restores the preset index from settings key 64 and, for the custom index -1, overlays the file
 * values. selectPreset2 and saveSetting change the active setting and rewrite the files.
 * getSettingData2 falls back to preset 0 when the stored state does not fit the printer's model.
 */
package eu.dradelio.mfp1.core;

import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class DocumentPrintSettings {

    private final String tag = "DocumentPrintSettingData";

    private PrintSettings presetTable = null;
    private ArrayList<PaperSize> presets = null;
    /**
     * The active setting. Every assignment makes a new PaperSize or copies into the existing one,
     * so editing it never alters an element of presets.
     */
    private PaperSize current = null;
    /**
     * A value of -1 selects the custom setting kept in the files; any other value is an index into
     * presets, persisted under settings key 64.
     */
    private int presetIndex;
    static public DocumentPrintSettings instance = null;
    /**
     * Model number taken from the selected printer. It keeps its last value (1 at first) when no
     * printer is found.
     */
    private int paperModel = 1;
    private SettingsManager2 settingData = null;

    String folder = null;
    String copiesFile = null;
    String paperSizeFile = null;
    String paperTypeFile = null;
    String qualityFile = null;
    String colorFile = null;
    String reverseFile = null;
    String duplexFile = null;



    // initialization
    public static DocumentPrintSettings getInstance() {
        if (instance == null) instance = new DocumentPrintSettings();
        return instance;
    }

    public DocumentPrintSettings() {
        init();
    }

    /**
     * Reads the whole file as UTF-8 text, sizing the buffer from available(). It returns null when
     * the file is missing or any I/O error occurs, so callers keep the field's existing value in
     * that case.
     */
    private String readFile(String filename) {
        String text = null;
        try (FileInputStream fis = new FileInputStream(filename)) {
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            text = new String(buffer, "UTF-8");
        } catch (FileNotFoundException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }
        return text;
    }

    /**
     * Overwrites the file with the UTF-8 bytes of text. Every exception is swallowed, so a failed
     * write leaves no trace beyond a missing or partial file.
     */
    private void writeFile(String text, String filename) {
        BufferedOutputStream bufferedOutputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(filename);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(text.getBytes("UTF-8"));
            bufferedOutputStream.flush();
        } catch (FileNotFoundException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // select default preset among presets
    private void selectDefaultPreset() {
        // Takes a copy of the first preset whose top margin is 0, or else the first preset.
        // presets must be non-empty, otherwise get(0) throws.
        for (int i = 0; i < presets.size(); i++) {
            if (presets.get(i).getMarginTop() == 0) {
                current = new PaperSize(presets.get(i));
                return;
            }
        }
        current = new PaperSize(presets.get(0));
    }

    private void refreshCurrent() {
        // getSettingData2 may reset presetIndex or replace current; the files are then rewritten
        // to match the result.
        current = getSettingData2();
        writeAllFiles();
    }

    private void writeAllFiles() {
        // Remove the previous settings folder.
        AppUtils.deleteFileTree(folder);
        new File(folder).mkdir();

        String copiesPath = String.format("%s/%s", folder, copiesFile);
        String paperSizePath = String.format("%s/%s", folder, paperSizeFile);
        String paperTypePath = String.format("%s/%s", folder, paperTypeFile);
        String qualityPath = String.format("%s/%s", folder, qualityFile);
        String colorPath = String.format("%s/%s", folder, colorFile);
        String reversePath = String.format("%s/%s", folder, reverseFile);
        String duplexPath = String.format("%s/%s", folder, duplexFile);
        // Each file holds one PaperSize field as decimal text: zoom in copies, offsetX in
        // paperSize, offsetY in paperType, dpi in quality, marginLeft in color, marginRight in
        // reverse and marginTop in duplex.
        writeFile(String.valueOf(current.getZoom()), copiesPath);
        writeFile(String.valueOf(current.getOffsetX()), paperSizePath);
        writeFile(String.valueOf(current.getOffsetY()), paperTypePath);
        writeFile(String.valueOf(current.getDpi()), qualityPath);
        writeFile(String.valueOf(current.getMarginLeft()), colorPath);
        writeFile(String.valueOf(current.getMarginRight()), reversePath);
        writeFile(String.valueOf(current.getMarginTop()), duplexPath);
    }

    private void readAllFiles() {
        String copiesPath = String.format("%s/%s", folder, copiesFile);
        String paperSizePath = String.format("%s/%s", folder, paperSizeFile);
        String paperTypePath = String.format("%s/%s", folder, paperTypeFile);
        String qualityPath = String.format("%s/%s", folder, qualityFile);
        String colorPath = String.format("%s/%s", folder, colorFile);
        String reversePath = String.format("%s/%s", folder, reverseFile);
        String duplexPath = String.format("%s/%s", folder, duplexFile);

        // current must already be set, which selectDefaultPreset ensures in init. A file with
        // non-numeric content makes Integer.parseInt throw NumberFormatException.
        String copies = readFile(copiesPath);
        if (copies != null) {
            current.setZoom(Integer.parseInt(copies));
        }

        String paperSize = readFile(paperSizePath);
        if (paperSize != null) {
            current.setOffsetX(Integer.parseInt(paperSize));
        }

        String paperType = readFile(paperTypePath);
        if (paperType != null) {
            current.setOffsetY(Integer.parseInt(paperType));
        }

        String quality = readFile(qualityPath);
        if (quality != null) {
            current.setDpi(Integer.parseInt(quality));
        }

        String color = readFile(colorPath);
        if (color != null) {
            current.setMarginLeft(Integer.parseInt(color));
        }

        String reverse = readFile(reversePath);
        if (reverse != null) {
            current.setMarginRight(Integer.parseInt(reverse));
        }

        String duplex = readFile(duplexPath);
        if (duplex != null) {
            current.setMarginTop(Integer.parseInt(duplex));
        }
    }

    public void selectPreset2(int index) {
        if (index == -1) {
            presetIndex = -1;
        } else {
            // An index past the end falls back to 0; for example, with 3 presets, index 5 becomes
            // 0. The result is saved under key 64 before current and the files are refreshed.
            presetIndex = presets.size() <= index ? 0 : index;
        }
        Log2.debug(tag, "selectPreset():" + presetIndex);
        settingData.saveInt(64, presetIndex);

        refreshCurrent();
    }

    public void saveSetting(PaperSize setting) {
        // Stores a copy of the argument and rewrites the files, but leaves presetIndex and key 64
        // untouched.
        current = new PaperSize(setting);
        writeAllFiles();
    }


    // presets access
    public void init() {
        presetTable = PrintSettings.getInstance();
        settingData = SettingsManager2.getInstance();
        presets = new ArrayList<>();
        // The folder sits inside the "sprint" external files directory of the main activity, which
        // must already be available when the singleton is first built.
        folder = String.format("%s/.docPrintSetting", AppState.getMainActivity().getExternalFilesDir("sprint").toString());
        copiesFile = new String("copies.dat");
        paperSizeFile = new String("paperSize.dat");
        paperTypeFile = new String("paperType.dat");
        qualityFile = new String("quality.dat");
        colorFile = new String("color.dat");
        reverseFile = new String("reverse.dat");
        duplexFile = new String("duplex.dat");
        // Order matters: build the presets, pick a default, restore the preset index from key 64,
        // then overlay the files only when it is -1.
        createPresetTable2();
        selectDefaultPreset();
        presetIndex = settingData.getInt(64);
        if (presetIndex == -1) {
            readAllFiles();
        }
    }

    // create preset table
    public void createPresetTable2() {
        Log2.debug(tag, "call createPresetTable()");
        // The list is cleared and refilled in place, so a reference obtained from getPresets sees
        // the new contents.
        presets.clear();

        ArrayList<PaperSize> presetsTmp = new ArrayList<>();
        MainActivity.Printer printerObj = null;
        printerObj = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
        if (printerObj != null) {
            paperModel = printerObj.getPrinterIndexInfo();
        } else {
            Log2.warning(tag, "Could not get the printerList.");
        }
        Log2.debug(tag, "PaperModel = " + paperModel);

        // The model stays at its previous value when no printer is selected, so the last known
        // model's presets are used.
        presetsTmp = presetTable.docSettingsListForModel(paperModel);

        for (int i = 0; i < presetsTmp.size(); i++) {
            // Presets with a non-zero top margin (two-sided) are kept only for the duplex model.
            if (presetsTmp.get(i).getMarginTop() == 0 ||(printerObj != null && printerObj.isModelNine())) {
                presets.add(presetsTmp.get(i));
            }
        }
    }

    public ArrayList<PaperSize> getPresets() {
        // Returns the live list rather than a copy; changes made by the caller affect preset
        // selection.
        return presets;
    }

    // access current settings
    public PaperSize getSettingData2() {
        Log2.debug(tag, "getSettingData():" + presetIndex);
        MainActivity.Printer printerObj = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
        if (printerObj != null) {
            paperModel = printerObj.getPrinterIndexInfo();
        } else {
            Log2.warning(tag, "Could not get the printerList.");
        }
        Log2.debug(tag, "PaperModel = " + paperModel);

        if (presetIndex == -1) {
            // In custom mode, a width that differs from the model overwrites current in place with
            // preset 0's values, while presetIndex stays at -1.
            if (current.getWidth() != paperModel) {
                Log2.warning(tag, "PaperTable mismatch! -> Load preset(0) as detail");
                current.copyFrom(presets.get(0));
            }
        } else {
            // The width check uses the old current before it is replaced. For example, index 2
            // with only 2 presets falls back to 0, and current becomes a copy of that preset.
            if (presets.size() <= presetIndex || current.getWidth() != paperModel) {
                Log2.warning(tag, "PaperTable mismatch! -> Load preset(0) as preset");
                presetIndex = 0;
            }
            current = new PaperSize(presets.get(presetIndex));
        }
        return current;
    }

    public int getSettingNo() {
        // Called for its effect of correcting presetIndex to fit the presets and model. It neither
        // rewrites the files nor updates key 64.
        getSettingData2();
        Log2.debug(tag,"nowSettingNo():"+ presetIndex);
        return presetIndex;
    }
}
