/*
 * Stores typed app settings in the default SharedPreferences, addressing each one by a numeric ID
 * that the entries table maps to a preference key, a type and a default value. The first
 * construction binds the shared static prefs, checks the stored SettingCheck flag, and writes
 * defaults for any key that is missing. Typed save and get methods resolve the ID through
 * indexOfKey under one static lock. They touch the store only when the entry's declared type
 * matches the method; otherwise they do nothing or return a fallback. clearInstance drops the
 * instance and prefs, so the next getOrCreateInstance reloads and re-checks everything.
 */
package eu.dradelio.mfp1.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class SettingsManager2 {
	/**
	 * Context to find out where the preferences are
	 */
	static Context appContext;
	
	/**
	 * Global singleton instance for the settings
	 */
	static SettingsManager2 instance = null;
	
	/**
	 * SharedPreferences used to store the values
	 */
	static volatile SharedPreferences prefs = null;
	
    /**
     * Mutex lock for settings access; will be used internally during access
     */
    private static final Object lock = new Object();
	
	/**
	 * Field initializers, including entries, run before this body, so the getBoolean and
	 * default-writing calls below can already use the table. On a fresh store KEY_SETTINGCHECK is
	 * absent and getBoolean returns its default true, so nothing is cleared; initMissingDefaults
	 * then writes all defaults. Only a stored false triggers the full clear.
	 */
	public SettingsManager2(Context context) {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// Without the check flag the stored settings are not trusted: clear and set defaults
			if (!getBoolean(SettingCheck)) {
				prefs.edit().clear().commit();
				saveDefaults();
			}
			
			// Check if we have added more settings and they're missing in the database
			initMissingDefaults();
		}
	}
	
	/**
	 * Never creates an instance: it returns null until getOrCreateInstance has run with a context,
	 * and again after clearInstance. When both are set, the delegated call just returns the
	 * existing instance.
	 */
	public static SettingsManager2 getInstance() {
		if (instance == null) {
			return null;
		}
		
		if (appContext == null) {
			return null;
		}
		
		return getOrCreateInstance(appContext);
	}
	
	/**
	 * Only the context from the call that creates the instance is kept; contexts passed on later
	 * calls are ignored while an instance exists.
	 */
	public static SettingsManager2 getOrCreateInstance(Context context) {
		if (instance == null) {
			appContext = context;
			instance = new SettingsManager2(appContext);
		}
		
		return instance;
	}
	
	/**
	 * appContext is left as is, but getInstance still returns null until getOrCreateInstance runs
	 * again. An instance kept by a caller sees prefs as null, so its getters return fallbacks and
	 * its setters do nothing.
	 */
	public static void clearInstance() {
		instance = null;
		prefs = null;
	}
	
	// Constants for the types
	final static int BOOLEAN = 0;
	/**
	 * These four values are the only types that saveDefaults and initMissingDefaults handle; an
	 * entry with any other type is skipped by both.
	 */
	final static int INTEGER = 1;
	final static int STRING = 2;
	final static int LONG = 3;

	/**
	 * IDs are matched by value in entries, not used as array positions, so gaps such as 17 to 21
	 * are fine. An ID with no entry makes every getter return its fallback and every setter a
	 * no-op.
	 */
	final static int SettingCheck = 0;	// Setting OK/not ok (SW consistency)
	final static int SettingDate = 1;
	final static int ScanPaperSize = 8;
	final static int ScanPaperReso = 9;
	final static int ScanPaperColor = 10;
	final static int ScanPaperSource = 11;
	final static int ScanPaperContrast = 12;
	final static int ScanPaperBGR = 13;
	final static int ScanPaperBGRstrength = 14;
	final static int NetworkID = 15;
	final static int NetworkSSID = 16;
	final static int NetworkName = 17;
	final static int NetworkCustomIP = 21;
	final static int NetworkTimeout = 22;	
	final static int PrinterName = 23;
	final static int PrinterIPAddress = 24;
	final static int PrinterModel = 25;
	final static int ManualADF = 27;
	final static int LEOECOON = 28;
	final static int LEOPrintON = 29;
	final static int LEOScanON = 30;
	final static int LEOCopyON = 31;
	final static int LEOSleepingTime = 34;
	final static int LEODirectConnectTime = 35;
	final static int LEOProxyOnOff = 36;
	final static int LEOProxyAddress = 37;
	final static int LEOProxyPort = 38;
	final static int LEOFriendlyName = 39;
	final static int LEOHostName = 40;
	final static int LEOAirPrint = 41;
	final static int LEOGCPStatus = 42;
	final static int LEOGCPName = 43;
	final static int LEOGCPDescription = 44;
	final static int LEOGCPON = 45;
	final static int RegistrationFinish = 47;
	final static int LEOConnected = 48;
	final static int DScanReso = 49;
	final static int DScanClrDth = 50;
	final static int DScanSrc = 51;
	final static int DScanSaveAsType = 52;
	final static int PhotoScanSaveAsType = 53;
	final static int PRINTER_SERIAL = 54;
	final static int INTERRPUT_CHECK = 55;
    final static int INITIAL_PRINTER_SERIAL = 56;
    final static int PAPER_DETECTION = 57;
    final static int PAPER_MISMATCH = 58;
    final static int INK_DRY_WAIT = 59;
    final static int VOTE_APP_VERSION_CODE = 60;
    final static int VOTE_PRINT_JOB_COUNT = 61;
    final static int VOTE_REPORTED = 62;
    final static int VOTE_NOTIFY_TIME = 63;
    final static int DOCPRINT_SETTING_NUM = 64;
    final static int VOTE_PREV_PRINTED_TIME = 65;
    final static int ALERT_PENALTY_ALT_TIME = 66;
    
	
	/**
	 * Position of the entry with the given ID, or -1 if not found or no preferences attached
	 */
	
    private int indexOfKey(int id) { 
    	// Returning -1 here is what turns every typed accessor into a no-op or fallback once
    	// clearInstance has nulled prefs.
    	if (prefs == null) {
    		return -1;
    	}
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].id == id) return i;
        }
        return -1;
    }	
	
    /**
     * Declared as an inner (non-static) class, so each SettingEntry needs an enclosing
     * SettingsManager2; the entries field initializer provides it implicitly.
     */
    public class SettingEntry {
        public SettingEntry(int id, String key, int type, boolean defaultBoolean, int defaultInt, 
        		       long defaultLong, String defaultString) {
            this.id = id;
            this.key = key;
            this.type = type;
            this.defaultBoolean = defaultBoolean;
            this.defaultInt = defaultInt;
            this.defaultLong = defaultLong;
            this.defaultString = defaultString;            
        }
        
        public int id;							// ID used by app
        public String key;						// Key used in preferences
        public int type;
        // Default for each possible type; only the one matching type is used
        public boolean defaultBoolean;
        public int defaultInt;
        public long defaultLong;
        public String defaultString;
    }
	
	/**
	 * Each ID should appear once, since indexOfKey takes the first match. A changed key string
	 * leaves the old stored value unread, and initMissingDefaults writes the default under the new
	 * key. A newly added entry gets its default written on the next first construction.
	 */
	SettingEntry[] entries = {
			new SettingEntry(SettingCheck, "KEY_SETTINGCHECK", BOOLEAN, true, 0, 0, null),
			new SettingEntry(SettingDate, "KEY_SETTINGDATE", STRING, false, 0, 0, null),
			new SettingEntry(ScanPaperSize, "KEY_SCAN_PAPERSIZE", INTEGER, false, 0, 0, null),
			new SettingEntry(ScanPaperReso, "KEY_SCAN_RESOLUTION", INTEGER, false, 2, 0, null),
			new SettingEntry(ScanPaperColor, "KEY_SCAN_COLORDEPTH", INTEGER, false, 0, 0, null),
			new SettingEntry(ScanPaperSource, "KEY_SCAN_SOURCE", INTEGER, false, 2, 0, null),
			new SettingEntry(ScanPaperContrast, "KEY_SCAN_CONTRAST", INTEGER, false, 2, 0, null),
			new SettingEntry(ScanPaperBGR, "KEY_SCAN_BGREMOVAL_AUTO", BOOLEAN, false, 0, 0, null),
			new SettingEntry(ScanPaperBGRstrength, "KEY_SCAN_BGREMOVAL", INTEGER, false, 0, 0, null),
			new SettingEntry(NetworkID, "KEY_NETWORK_EASYSIMPLE", BOOLEAN, false, 0, 0, null),
			new SettingEntry(NetworkSSID, "KEY_NETWORK_SSID", STRING, false, 0, 0, null),
			new SettingEntry(NetworkName, "KEY_NETWORK_PRINTERNAME", STRING, false, 0, 0, null),
			new SettingEntry(NetworkCustomIP, "KEY_CONNECTIP", STRING, false, 0, 0, null),
			new SettingEntry(NetworkTimeout, "KEY_TIMEOUT_TIME", INTEGER, false, 300, 0, null),
			new SettingEntry(PrinterName, "KEY_PRINTER_NAME", STRING, false, 0, 0, null),
			new SettingEntry(PrinterIPAddress, "KEY_PRINTER_IP", STRING, false, 0, 0, null),
			new SettingEntry(PrinterModel, "KEY_PRINTER_MODEL", INTEGER, false, -1, 0, null),
			new SettingEntry(ManualADF, "KEY_SCAN_ADF", BOOLEAN, false, 0, 0, null),
			new SettingEntry(LEOECOON, "KEY_LEO2_ECOMODE", INTEGER, false, -1, 0, null),
			new SettingEntry(LEOPrintON, "KEY_LEO2_PRINTSETNUM", INTEGER, false, 1, 0, null),
			new SettingEntry(LEOScanON, "KEY_LEO2_SCANSETNUM", INTEGER, false, 0, 0, null),
			new SettingEntry(LEOCopyON, "KEY_LEO2_COPYSETNUM", INTEGER, false, 0, 0, null),
			new SettingEntry(LEOSleepingTime, "KEY_LEO2_DEV_SLEETP_TIME", STRING, false, 0, 0, null),
			new SettingEntry(LEODirectConnectTime, "KEY_LEO2_DIRECT_CONNECT_TIME", INTEGER, false, 0, 0, null),
			new SettingEntry(LEOProxyOnOff, "KEY_LEO2_PROXY_ON_OFF", STRING, false, 0, 0, null),
			new SettingEntry(LEOProxyAddress, "KEY_LEO2_PROXY_ADDRESS", STRING, false, 0, 0, null),
			new SettingEntry(LEOProxyPort, "KEY_LEO2_PROXY_PORT", STRING, false, 0, 0, null),
			new SettingEntry(LEOFriendlyName, "KEY_LEO2_FRIENDLY_NAME", STRING, false, 0, 0, null),
			new SettingEntry(LEOHostName, "KEY_LEO2_HOST_NAME", STRING, false, 0, 0, null),
			new SettingEntry(LEOAirPrint, "KEY_LEO2_AIRPRINT", STRING, false, 0, 0, null),
			new SettingEntry(LEOGCPStatus, "KEY_LEO2_GCP_STATUS", STRING, false, 0, 0, null),
			new SettingEntry(LEOGCPName, "KEY_LEO2_GCP_NAME", STRING, false, 0, 0, null),
			new SettingEntry(LEOGCPDescription, "KEY_LEO2_GCP_DESCRIPTION", STRING, false, 0, 0, null),
			new SettingEntry(LEOGCPON, "KEY_LEO2_GCP_ENABLE", STRING, false, 0, 0, null),
			new SettingEntry(RegistrationFinish, "KEY_LEO2_EASY_SETUP_COMPLETE", BOOLEAN, false, 0, 0, null),
			new SettingEntry(LEOConnected, "KEY_LEO2_CONNECTED", BOOLEAN, false, 0, 0, null),
			new SettingEntry(DScanReso, "KEY_SCAN_DOCUMENT_RESOLUTION", INTEGER, false, 1, 0, null),
			new SettingEntry(DScanClrDth, "KEY_SCAN_DOCUMENT_COLORDEPTH", INTEGER, false, 0, 0, null),		
			new SettingEntry(DScanSrc, "KEY_SCAN_DOCUMENT_SOURCE", INTEGER, false, 1, 0, null),
			new SettingEntry(DScanSaveAsType, "KEY_SCAN_DOCUMENT_SAVEASTYPE", INTEGER, false, 1, 0, null),
			new SettingEntry(PhotoScanSaveAsType, "KEY_SCAN_PHOTO_SAVEASTYPE", INTEGER, false, 0, 0, null),
			new SettingEntry(PRINTER_SERIAL, "KEY_PRINTER_SERIAL", STRING, false, 0, 0, null),
			new SettingEntry(INTERRPUT_CHECK, "KEY_EASYSETUP_INTERRUPT", BOOLEAN, false, 0, 0, null),
			new SettingEntry(INITIAL_PRINTER_SERIAL, "KEY_INITIALSETUP_SERIAL", STRING, false, 0, 0, null),
			new SettingEntry(PAPER_DETECTION, "KEY_PAPERWARN_DETECTION",		STRING,		false,		0,	0,	null),
			new SettingEntry(PAPER_MISMATCH, "KEY_PAPERWARN_MISMATCH",		STRING,		false,		0,	0,	null),
			new SettingEntry(INK_DRY_WAIT, "KEY_INK_DRYWAIT_TIME",		STRING,		false,		0,	0,	null),
			new SettingEntry(VOTE_APP_VERSION_CODE, "KEY_VOTE_APP_VER_CODE", INTEGER, false, 0, 0, null),
			new SettingEntry(VOTE_PRINT_JOB_COUNT, "KEY_VOTE_PRT_JOB_COUNT", INTEGER, false, 0, 0, null),
			new SettingEntry(VOTE_REPORTED, "KEY_VOTE_REPORTED", BOOLEAN, false, 0, 0, null),
			new SettingEntry(VOTE_NOTIFY_TIME, "KEY_VOTE_NOTIFY_TIME", LONG, false, 0, 0, null),
			new SettingEntry(DOCPRINT_SETTING_NUM, "KEY_DOCPRINT_SETTING_NUM", INTEGER, false, 0, 0, null),
			new SettingEntry(VOTE_PREV_PRINTED_TIME, "KEY_PREV_PRINTED_TIME", LONG, false, 0, 0, null),	
			new SettingEntry(ALERT_PENALTY_ALT_TIME, "KEY_ALERT_PENALTY_ALT_TIME", LONG, false, 0, 0, null),
			};
	
	/**
	 * Save integer value for key with given key ID
	 * 
	 * @param keyIdx
	 *            Index of key
	 * @param data
	 *            Data to store
	 */
	public void saveInt(int keyIdx, int data) {
        // A type mismatch is silently ignored; for example, saveInt(PrinterName, 5) stores nothing
        // because PrinterName is a STRING entry. commit writes synchronously while the lock is
        // held.
        synchronized(lock) {
		int idx = indexOfKey(keyIdx);
		if (idx == -1) {
			return;
		}
		if (entries[idx].type == INTEGER) {
			Log.d("Settings", "Save Int : Key=" + entries[idx].key + " data=" + data);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt(entries[idx].key, data);
			ed.commit();
		}
        }
	}

	/**
	 * Only LONG entries accept this; VOTE_NOTIFY_TIME, VOTE_PREV_PRINTED_TIME and
	 * ALERT_PENALTY_ALT_TIME are the LONG entries in the table, and saveInt on them does nothing.
	 */
	public void saveLong(int keyIdx, long data) {
        synchronized(lock) {
		int idx = indexOfKey(keyIdx);
		if (idx == -1) {
			return;
		}
		if (entries[idx].type == LONG) {
			Log.d("Settings", "Save Long : Key=" + entries[idx].key + " data=" + data);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putLong(entries[idx].key, data);
			ed.commit();
		}
        }
	}
	
	/**
	 * Save string value for key with given key ID
	 * 
	 * @param keyIdx
	 *            Index of key
	 * @param data
	 *            Data to store
	 */
	public void saveString(int keyIdx, String data) {
        // Same lookup and type gate as saveInt; every STRING entry in the table has a null
        // default.
        synchronized(lock) {
		int idx = indexOfKey(keyIdx);
		if (idx == -1) {
			return;
		}
	    if (entries[idx].type == STRING) {
            Log.d("Settings", "Save String : Key=" + entries[idx].key + " data=" + data);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(entries[idx].key, data);
            ed.commit();
        }
        }
	}

	/**
	 * Save boolean value for key with given key ID
	 * 
	 * @param keyIdx
	 *            Index of key
	 * @param data
	 *            Data to store
	 */
	public void saveBoolean(int keyIdx, boolean data) {
        synchronized(lock) {
		int idx = indexOfKey(keyIdx);
		if (idx == -1) {
			return;
		}
		if (entries[idx].type == BOOLEAN) {
            Log.d("Settings", "Save boolean : Key=" + entries[idx].key + " data=" + (data ? "true" : "false"));
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean(entries[idx].key, data);
            ed.commit();
        }
        }
	}
	
	/**
	 * Retrieve boolean value stored for key index
	 * 
	 */
	public boolean getBoolean(int keyIdx)  {
        // Returns false for an unknown ID and for a non-BOOLEAN entry, which a caller cannot tell
        // apart from a stored false. A key missing from the store yields the entry's
        // defaultBoolean, which is true only for SettingCheck.
        synchronized(lock) {
		boolean data = false;
		int idx = indexOfKey(keyIdx);
		if (idx == -1) {
			return false;
		}
		if (entries[idx].type == BOOLEAN) {
			data = prefs.getBoolean(entries[idx].key, entries[idx].defaultBoolean);
            Log.d("Settings", "Read boolean : key=" + entries[idx].key + " data=" + (data ? "true" : "false"));
        }
		return data;
        }
	}

	/**
	 * Retrieve integer value stored for key index
	 * 
	 */
	public int getInt(int keyIdx) {
        // -1 is returned for an unknown ID or a type mismatch. PrinterModel and LEOECOON also
        // default to -1, so for them a missing setting looks the same as a failed lookup.
        synchronized(lock) {
	    int data = -1;
        int idx = indexOfKey(keyIdx);
		if (idx == -1) {
			return -1;
		}
		if (entries[idx].type == INTEGER) {
			data = prefs.getInt(entries[idx].key, entries[idx].defaultInt);
			Log.d("Settings", "Read int : key=" + entries[idx].key + " data=" + data);
		}
		  return data;
        }
	}

	/**
	 * Retrieve long value stored for key index
	 * 
	 */
	public long getLong(int keyIdx) {
        // Returns -1 on an unknown ID or a non-LONG entry. Every LONG entry defaults to 0, so a
        // missing key reads as 0, not -1.
        synchronized(lock) {
		long data = -1;
		int idx = indexOfKey(keyIdx);
		if (idx == -1) {
			return -1;
		}
		if (entries[idx].type == LONG) {
			data = prefs.getLong(entries[idx].key, entries[idx].defaultLong);
			Log.d("Settings", "Read long : key=" + entries[idx].key + " data=" + data);
		}
		return data;
        }
	}
	
	// Writes the default value of every entry
	public void saveDefaults() {
		// Runs without the lock; the constructor calls it right after clearing the store.
		if (prefs == null) {
			return;
		}

		// All puts go into one editor and are written together by the single commit below,
		// overwriting every existing value of a listed key.
		SharedPreferences.Editor ed = prefs.edit();
		
		Log.d("Settings", "Save Default (" + entries.length + ")");
		
		for (int i = 0; i < entries.length; ++i) {
			switch (entries[i].type) {
			case BOOLEAN:
				ed.putBoolean(entries[i].key, entries[i].defaultBoolean);
				break;
			case INTEGER:
				ed.putInt(entries[i].key, entries[i].defaultInt);
				break;
			case STRING:
				ed.putString(entries[i].key, entries[i].defaultString);
				break;
			case LONG:
				ed.putLong(entries[i].key, entries[i].defaultLong);
				break;
			}
		}
		ed.commit();
	}
	
	/**
	 * Retrieve string value stored for key index
	 * 
	 */
	public String getString(int keyIdx) {
        // null can mean an unknown ID, a non-STRING entry, or simply the stored or default null.
        synchronized(lock) {
		String data = null;
        int idx = indexOfKey(keyIdx);
		if (idx == -1) {
			return null;
		}
		if (entries[idx].type == STRING) {
			data = prefs.getString(entries[idx].key, entries[idx].defaultString);
            Log.d("Settings", "Read string : key=" + entries[idx].key + " data=" + data);
        }
		return data;
        }
	}

	/**
	 * Initialize only missing keys
	 */
	
	public void initMissingDefaults() {
		// Only absent keys are written; existing values are kept even if they were stored with
		// another type. The commit runs even when nothing was missing, and this method takes no
		// lock.
		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor ed = prefs.edit();
		for (int i = 0; i < entries.length; ++i) {
			// Example: after ALERT_PENALTY_ALT_TIME was added to the table, a store that lacks
			// KEY_ALERT_PENALTY_ALT_TIME gets 0L here, while all other keys stay untouched.
			if (prefs.contains(entries[i].key) == false) {
				// Not present
				switch (entries[i].type) {
				case BOOLEAN:
					ed.putBoolean(entries[i].key, entries[i].defaultBoolean);
					break;
				case INTEGER:
					ed.putInt(entries[i].key, entries[i].defaultInt);
					break;
				case STRING:
					ed.putString(entries[i].key, entries[i].defaultString);
					break;
				case LONG:
					ed.putLong(entries[i].key, entries[i].defaultLong);
					break;
				}
			}
		}
		ed.commit();
	}
}
