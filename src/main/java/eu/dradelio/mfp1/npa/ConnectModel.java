package eu.dradelio.mfp1.npa;

import java.util.ArrayList;

/**
 * The printer models the app knows. A model string from discovery (the mDNS name without its
 * first and last characters) maps to the model id that MainActivity.Printer switches on. Each
 * entry also names the printer's own access point, matched as a case-insensitive part of the
 * scanned SSID. The model names follow the models' resource suffixes (MainActivity.Printer
 * getModelSuffix) and, for model 101, its icon.
 */
public class ConnectModel {
    private static ConnectModel instance;

    public static class ConnectEntry {
        private final String model;
        private final int modelId;
        private final String ssid;

        public ConnectEntry(String model, int modelId, String ssid) {
            this.model = model;
            this.modelId = modelId;
            this.ssid = ssid;
        }

        public String getSsid() {
            return ssid;
        }
    }

    private final ArrayList<ConnectEntry> entries = new ArrayList<ConnectEntry>();

    private ConnectModel() {
        entries.add(new ConnectEntry("V55", 0, "V55"));
        entries.add(new ConnectEntry("V55EP", 1, "V55EP"));
        entries.add(new ConnectEntry("V55P", 2, "V55P"));
        entries.add(new ConnectEntry("V55E", 3, "V55E"));
        entries.add(new ConnectEntry("V55WE", 4, "V55WE"));
        entries.add(new ConnectEntry("V60E", 5, "V60E"));
        entries.add(new ConnectEntry("V62P", 6, "V62P"));
        entries.add(new ConnectEntry("V65P", 7, "V65P"));
        entries.add(new ConnectEntry("V65E", 8, "V65E"));
        entries.add(new ConnectEntry("V65DP", 9, "V65DP"));
        entries.add(new ConnectEntry("V50", 10, "V50"));
        entries.add(new ConnectEntry("V64", 11, "V64"));
        entries.add(new ConnectEntry("VC6", 12, "VC6"));
        entries.add(new ConnectEntry("MFP2", 101, "MFP2"));
    }

    public static ConnectModel getInstance() {
        if (instance == null) {
            instance = new ConnectModel();
        }
        return instance;
    }

    /**
     * Returns the model id for a discovered model string, or -1 for an unknown or null one.
     */
    public int getModelId(String model) {
        if (model == null) {
            return -1;
        }
        for (ConnectEntry entry : entries) {
            if (entry.model.equals(model)) {
                return entry.modelId;
            }
        }
        return -1;
    }

    public ArrayList<ConnectEntry> getEntries() {
        return entries;
    }
}
