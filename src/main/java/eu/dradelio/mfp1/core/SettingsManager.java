package eu.dradelio.mfp1.core;

import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

/**
 * Loads, saves and manages the print setting presets for the selected printer.
 */
public class SettingsManager {
    /**
     * Created and initialized on the first getInstance call. The instance is stored before
     * initialize runs, so a getInstance call made during initialize returns it only partly set up.
     */
    private static SettingsManager instance = null;

    private PrintSettings printerList = null;

    private int presetIndex;
    private ArrayList<DetailSettings> presets;
    private SettingsManager2 preferences;
    private String settingsDir;
    private DetailSettings detailSetting;
    private final String detailFileName = "detail.dat";
    private final String logTag = "PrintSettingListData";
    private int printerIndex = 1;

    public SettingsManager() {
    }

    public static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
            instance.initialize();
        }
        return instance;
    }

    private void initialize() {
        printerList = PrintSettings.getInstance();
        // This must run before the preset index checks below, because it fills presets.
        refreshPresets();

        // Determine the settings dir
        settingsDir = AppState.getMainActivity().getExternalFilesDir("sprint").toString() + "/.settings";
        File settingsDirFolder = new File(settingsDir);
        if (!settingsDirFolder.exists()) {
            settingsDirFolder.mkdir();
        }

        preferences = SettingsManager2.getInstance();
        // 29 is the preference key of the selected preset
        presetIndex = preferences.getInt(29);
        // Index 0 means the custom setting from detail.dat. Indexes 1 to size select
        // presets.get(index - 1). A stored value above the list size falls back to 1, so 5 with 3
        // presets gives 1.
        if (presetIndex > presets.size()) {
            presetIndex = 1;
        }
        if (presetIndex == 0) {
            // Custom settings
            detailSetting = loadSetting(detailFileName);

            // Ensure that the setting exists!
            if (detailSetting == null) {
                // A missing or unreadable detail.dat falls back to a copy of the first preset.
                detailSetting = new DetailSettings(presets.get(0));
            }
        } else {
            detailSetting = new DetailSettings(presets.get(presetIndex - 1));
        }
        // Save the currently selected preset to the detail file
        saveSetting(detailFileName, detailSetting);
    }

    /**
     * update presets array.
     */
    private void refreshPresets() {
        Log2.debug(logTag, "call defaultPreset()");
        // Paper table is passed as index number in Detail Setting.
        MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
        if (printer != null) {
            printerIndex = printer.getPrinterIndexInfo();
        } else {
            Log2.warning(logTag, "Could not get the printerList.");
        }
        // Without a printer, printerIndex keeps its last value, which starts at 1.
        presets = printerList.quickSettingsListForModel(printerIndex);
    }

    /**
     * Set current print setting, referenced by its index.
     *
     * @param newIndex Index of setting
     */
    public void setPresetIndex(int newIndex) {
        // Selecting the index that is already current rewrites neither the preference nor the
        // file.
        if (presetIndex != newIndex) {
            presetIndex = newIndex;
            preferences.saveInt(29, presetIndex);
            // The new index must be stored first because saveCurrentPreset reads it. For index 0
            // nothing is written, so the custom values stay in detail.dat.
            saveCurrentPreset();
        }
    }

    /**
     * update current detailSetting to the setting.
     *
     * @param newSetting Current user settings that will replace the current settings
     */
    public void updateSetting(DetailSettings newSetting) {
        // Any edit switches the selection to custom (0) before the new values are copied and
        // saved.
        if (presetIndex != 0) {
            setPresetIndex((0));
        }
        detailSetting.copyFrom(newSetting);
        // Save the current custom setting to the file "detail.dat"
        saveSetting(detailFileName, detailSetting);
    }

    /**
     * return now settings.
     *
     * @return detailSetting of setting
     */
    public DetailSettings getCurrentSetting() {
        Log2.debug(logTag, "call getNowSetting()");
        MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
        if (printer != null) {
            printerIndex = printer.getPrinterIndexInfo();
        } else {
            Log2.warning(logTag, "Could not get the printerList.");
        }
        if (presetIndex == 0) {
            // Check if detailSetting paperTable has changed
            if (detailSetting.getPaperId() != printerIndex) {
                Log2.warning(logTag, "PaperTable mismatch! -> Load preset(0) as detailSettings");
                // presetIndex is 0 in this branch, so this is the first preset from the list as
                // last refreshed.
                detailSetting.copyFrom(presets.get(presetIndex));
            }

            return detailSetting;
        } else {
            refreshPresets();
            // This keeps the index below from going past the end of a shorter list for another
            // printer.
            if (presets.size() < presetIndex) {
                presetIndex = 1;
            }

            // presetIndex counts from 1 for presets, while the list counts from 0.
            return presets.get(presetIndex - 1);
        }
    }

    /**
     * return presets.
     *
     * @return Presets array list
     */
    public ArrayList<DetailSettings> getPresets() {
        // The list is rebuilt on every call so it matches the printer selected at that moment.
        refreshPresets();
        return presets;
    }

    /**
     * return selected presetIndex.
     *
     * @return PresetIndex
     */
    public int getPresetIndex() {
        return presetIndex;
    }

    /**
     * If presetIndex is not zero, refresh detailSetting from the selected preset and save it.
     */
    public void saveCurrentPreset() {
        if (presetIndex != 0) {
            refreshPresets();
            detailSetting.copyFrom(presets.get(presetIndex - 1));
            saveSetting(detailFileName, detailSetting);
        }
    }

    /**
     * Load a setting from the settings dir.
     *
     * @param setting filename
     * @return loaded setting, or null if it could not be loaded
     */
    private DetailSettings loadSetting(String setting) {
        String filePath = String.format("%s/%s", settingsDir, setting);
        File file = new File(filePath);

        if (file.exists()) {
            try (FileInputStream fileInput = new FileInputStream(file)) {
                ObjectInputStream oInput = new ObjectInputStream(fileInput) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // Only DetailSettings may be deserialized. Any other class throws
                        // InvalidClassException, which is caught as an IOException below, so null
                        // is returned.
                        if (!DetailSettings.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
                        }
                        return super.resolveClass(desc);
                    }
                };
                DetailSettings loadedSetting = (DetailSettings) oInput.readObject();

                oInput.close();
                fileInput.close();

                return loadedSetting;
            } catch (FileNotFoundException fe) {
                Log2.error(logTag, "Load Setting failed!! FileNotFound : " + filePath);
            } catch (IOException ioe) {
                Log2.error(logTag, "Load Setting failed!! IOException : " + filePath);
            } catch (ClassNotFoundException ce) {
                Log2.error(logTag, "Load Setting failed!! ClassNotFound : " + filePath);
            }
        }
        return null;
    }

    /**
     * Save the current detail setting to a file in the settings dir.
     *
     * @param setting        filename
     * @param loadedSettings Not used; the current detail setting is written.
     */
    private void saveSetting(String setting, DetailSettings loadedSettings) {
        String filePath = String.format("%s/%s", settingsDir, setting);
        File file = new File(filePath);

        // An existing detail.dat is truncated and fully rewritten on each save.
        try (FileOutputStream fileOutput = new FileOutputStream(file);
             ObjectOutputStream oOutput = new ObjectOutputStream(fileOutput)) {

            // The current detailSetting field is written, not the argument.
            oOutput.writeObject(detailSetting);

            oOutput.close();
            fileOutput.close();
        } catch (FileNotFoundException fe) {
            Log2.error(logTag, "Save Setting failed!! FileNotFound : " + filePath);
        } catch (IOException ioe) {
            Log2.error(logTag, "Save Setting failed!! IOException : " + filePath);
        }
    }
}
