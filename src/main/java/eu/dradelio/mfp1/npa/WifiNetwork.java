/*
 * Wraps Android's WifiManager to add or select saved Wi-Fi networks, scan for SSIDs by substring,
 * read the device address and gateway, and ping hosts through the system ping command. Context,
 * manager, settings and the last requested credentials are static, shared by every instance. Most
 * network methods fetch a WifiManager from the given context and store it in that static field, so
 * later calls use whichever manager was fetched last. getInstance needs a non-null context the
 * first time. Several methods block the calling thread: scans sleep for a fixed time, and pings
 * wait for the process to exit.
 */
package eu.dradelio.mfp1.npa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import eu.dradelio.mfp1.core.Constants;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

public class WifiNetwork {

	/**
	 * Static, so each constructor call replaces these for all instances.
	 */
	static Context appContext;
	static WifiManager wifiManager;
    static WifiNetwork instance;
    static boolean enabledFlag;
    static SettingsManager2 settings;
	String ssid;  // read/write by using getSsid(), setSsid()
	/**
	 * These hold the arguments of the last setWifiConfig call whose security code was accepted.
	 */
	static String savedSsid;         // set by setWifiConfig()
	static String savedPassword;
	static int    savedSecurity;

	public static void reset() {
		instance = null;
	}

	/**
	 * With no instance and a null context this returns null; once an instance exists, the context
	 * argument is ignored.
	 */
	public static WifiNetwork getInstance(Context context) {
		if(instance == null) {
			if(context != null) {
				instance = new WifiNetwork(context);
			}
		}
		return instance;
	}

	public WifiNetwork(Context context) {
		appContext = context;
		wifiManager = (WifiManager)appContext.getSystemService(appContext.WIFI_SERVICE);
		savedState = new SavedState();
		settings = SettingsManager2.getOrCreateInstance(context);
	}

	// private variables

	private boolean active = false;
	/**
	 * active gates getConnectionType: while false it always reports 0.
	 */
	static boolean ready;

    static class SavedState {
        public SavedState() {}
        WifiConfiguration config = null;
        boolean flag = false;
    }
    static SavedState savedState;
    WifiStateReceiver stateReceiver = null;

    private Process pingProcess = null;
	private Timer timer = null;

	// callbacks

	public WifiCallback callback = null;
	public interface WifiCallback {

	}


	// public accessors

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	
	public String getSsid() {
		return this.ssid;
	}
	
	public void setActive(boolean act) {
		this.active = act;
	}
	
	/**
	 * Returns connectWifi's result rather than setWifiConfig's: the id of the saved network whose
	 * unquoted SSID equals ssid, or -1 when setWifiConfig failed or no saved entry matched.
	 */
	public int connectToNetwork(Context context, String ssid, String password,
			int security, boolean hiddenSsid) {
			Log2.debug("WifiNetwork", "Wifi Connection : " + ssid);
	                int networkId = setWifiConfig(ssid, password, security, hiddenSsid);
	                Log2.debug("WifiNetwork", "networkID : " + networkId);
	                if ( networkId != -1) {
					Log2.debug("WifiNetwork", "connectionWifi : SSID=" + ssid + ", auth=" + security);
					Log2.debug("Search Printer", "connectionWifi : SSID=" + ssid + ", auth=" + security);
	                        networkId = connectWifi(context, ssid);
	                        Log2.debug("WifiNetwork", "connectionWifi : " + networkId);
	                        Log2.debug("Search Printer", "connectionWifi : " + networkId);
	                } else {
	                        Log2.debug("WifiNetwork", "network ID : -1");
	                }
	                return networkId;
	}

	/**
	 * Returns -1 when there is no manager or the security code is unsupported. Otherwise it tries
	 * these steps in order: it reconnects to a saved network with the same SSID; it returns the
	 * current id if the device is already on that SSID; or it disables the current network and
	 * adds the new configuration.
	 */
	public int setWifiConfig(String ssid, String passwd, int security, boolean hiddenSsid) {
		if(wifiManager == null) {
			Log2.debug("BootFlagment", "setWifiConfig - manager=null");
			return -1;
		}
		
		WifiConfiguration wfc = new WifiConfiguration();
		wfc.priority = 100;
		wfc.status = WifiConfiguration.Status.ENABLED;
		
		// Codes 0, 1, 2 and 4 are accepted, and 2 and 4 build the same WPA-PSK setup. SSID, WEP
		// key and PSK are wrapped in double quotes, as WifiConfiguration expects for text values:
		// ssid MyNet becomes "\"MyNet\"".
		switch( security ) {
			case 0: // no security
				wfc.SSID = "\"" + ssid + "\"";
				wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

				wfc.allowedAuthAlgorithms.clear();

				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				break;
			case 1: // WEP
				wfc.SSID = "\"" + ssid + "\"";

				wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

				wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				wfc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

				wfc.wepKeys[0] = "\"" + passwd + "\"";
				wfc.wepTxKeyIndex = 0;
				break;
			case 2: // WPA
			case 4: // WPA2
				wfc.SSID = "\"" + ssid + "\"";

				wfc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				wfc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

				wfc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				wfc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				wfc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

				wfc.preSharedKey = "\"" + passwd + "\"";
				break;

			default:
				Log2.debug("BootFlagment", "setWifiConfig - other mode");
				Log2.debug("WifiNetwork", "setWifiConfig - other mode");
				return -1;
		}
		wfc.hiddenSSID = hiddenSsid;

		// Recorded before the add is attempted, so they are set even when addNetwork later returns
		// -1.
		savedSsid = ssid;
		savedPassword = passwd;
		savedSecurity = security;

		wifiManager = (WifiManager)appContext.getSystemService(appContext.WIFI_SERVICE);

		List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
		if(wifiConfigList != null ) {
			Iterator<WifiConfiguration> wifiIterator = wifiConfigList.iterator();
			while (wifiIterator.hasNext()) {
				WifiConfiguration wifi = (WifiConfiguration) wifiIterator.next();
				// Saved SSIDs carry quotes, so they are stripped before comparing with the raw
				// ssid argument.
				String tmp = wifi.SSID.replace("\"", "");
				if (tmp != null && tmp.equals(ssid)) {
					wifiManager.disconnect();
					// true asks the platform to connect to this network, disabling the others;
					// disconnect and reconnect around it force the switch.
					wifiManager.enableNetwork(wifi.networkId, true);
					wifiManager.reconnect();
					return wifi.networkId;
				}
			}
		}

		// Being already on the requested SSID returns early. Otherwise the current network is
		// disabled so it does not compete with the one being added.
		WifiInfo info = wifiManager.getConnectionInfo();
		if ( info.getSSID() != null && info.getNetworkId() != -1) {
			if ( info.getSSID().replace("\"", "").equals(ssid.replace("\"", ""))) {
				return info.getNetworkId();
			}
			wifiManager.disableNetwork(info.getNetworkId());
		}

		int netId = wifiManager.addNetwork(wfc);
		if( netId == -1 ) {
			Log2.debug("WifiNetwork", "addNetwork error");
			return netId;
		}
		Log2.debug("WifiNetwork", "addNetwork ok");

		wfc.networkId = netId;

		// saveConfiguration is deprecated from API 26, so it is called only on older releases.
		if(Build.VERSION.SDK_INT < 26) {
			wifiManager.saveConfiguration();
		}
		wifiManager.updateNetwork(wfc);
		wifiManager.disconnect();
		wifiManager.enableNetwork(wfc.networkId, true);
		wifiManager.reconnect();

		Log2.debug("WifiNetwork", "setWifiConfig - return id : " + netId);
		Log2.debug("BootFlagment", "setWifiConfig - return id : " + netId);
		return netId;
	}
	
	/**
	 * Tokens are applied in order with this precedence. WPA-PSK or WPA2-PSK-TKIP always sets 2.
	 * WEP sets 1 only while the result is still 0 or 1. WPA2-PSK-CCMP or RSN-PSK sets 4 unless 2
	 * is already set. EES and WPS have no effect. Examples: [WPA2-PSK-CCMP, WPA-PSK-TKIP] gives 4
	 * then 2, so 2; [RSN-PSK, WEP] stays 4; an empty array gives 0.
	 */
	public int parseSecurity(String[] capabilities) {
		int wifiAuth = 0;
		
		for( int i = 0; i < capabilities.length; i ++ ) {
			if( capabilities[i].equals("EES") ) {
				
			} else if( capabilities[i].equals("WPS") ) {
				
			} else if( capabilities[i].equals("WEP") ) {
				if( wifiAuth == 0 || wifiAuth == 1 ) {
					wifiAuth = 1;
				}
			} else if( capabilities[i].startsWith("WPA-PSK") ) {
				wifiAuth = 2;
			} else if (capabilities[i].startsWith("WPA2-PSK-TKIP")) {
				wifiAuth = 2;
			} else if( capabilities[i].startsWith("WPA2-PSK-CCMP") || capabilities[i].startsWith("RSN-PSK") ) {
				if( wifiAuth != 2 ) {
					wifiAuth = 4;
				}
			}
		}

		Log2.debug("WifiNetwork", "Security : " + wifiAuth);
		return wifiAuth;
		
	}
	
	/**
	 * Returns the first scan result, in scan order, whose unquoted SSID contains any entry of
	 * ssidLists, or null. It waits 500 ms after starting the scan, and a NullPointerException
	 * while reading results also yields null.
	 */
	public String findMatchingSsid(Context context, ArrayList<String> ssidLists) {
		if(wifiManager == null) return null;
		if(ssidLists == null) return null;
		try {
			wifiManager = (WifiManager)context.getSystemService(context.WIFI_SERVICE);
			if(wifiManager == null) return null;

			wifiManager.startScan();

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			List<ScanResult> scanResults = wifiManager.getScanResults();
			Iterator<ScanResult> resultIterator = scanResults.iterator();

			while (resultIterator.hasNext()) {
				ScanResult result = (ScanResult) resultIterator.next();
				Log2.debug("WifiNetwork", "ssid5 : " + result.SSID);
				String str = result.SSID.replace("\"", "");

				Log2.debug("WifiNetwork", "search SSID : " + str);
				for (int i = 0; i < ssidLists.size(); i++) {
					String subStr = (String) ssidLists.get(i);

					// Case-insensitive substring match: filter "print" matches "MyPrinter_01".
					if (str.toLowerCase().indexOf(subStr.toLowerCase()) != -1) {
						return str;
					}
				}
			}
		} catch (NullPointerException e) {
			;
		}

		return null;
	}
	
	/**
	 * Removes every saved network whose unquoted SSID contains targetSsid (case-sensitive). A
	 * failed removal is only logged and the loop goes on.
	 */
	public void removeNetworksContaining(Context context, String targetSsid) {
		if(wifiManager == null) {
			return;
		}
		
		wifiManager = (WifiManager)context.getSystemService(context.WIFI_SERVICE);
		if(wifiManager == null) {
			return;
		}

		List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
		if(wifiConfigList == null) {
			return;
		}

		Iterator<WifiConfiguration> wifiIterator = wifiConfigList.iterator();
		while (wifiIterator.hasNext()) {
			WifiConfiguration wifi = (WifiConfiguration) wifiIterator.next();
			Log2.debug("WifiNetwork", "ssid4 : " + wifi.SSID);
			if ((wifi.SSID != null )&&
				(wifi.SSID.replace("\"","").indexOf(targetSsid) != -1)) {
				boolean result = removeNetwork(wifi.networkId);
				if(!result){
					Log2.debug("WifiNetwork", "RemoveNetwork NG : removeAP");
				}
				if(Build.VERSION.SDK_INT < 26) {
					wifiManager.saveConfiguration();
				}
			}
		}
	}
	
	public void setWifiEnabled(boolean enable) {
		if(wifiManager == null) return;
		
		// Calls the manager only when the state differs from the request.
		if (isWifiEnabled() != enable) {
			wifiManager.setWifiEnabled(enable);
		}
	}
	
	/**
	 * Checks the active network's extra info first, then the current WifiInfo SSID, comparing both
	 * without quotes; either match returns true.
	 */
	public boolean isWifiConnected(Context context, String ssid) {
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		if(networkInfo != null && networkInfo.getExtraInfo() != null) {
			Log2.debug("WifiNetwork", "wifiIsConnected : " + networkInfo.getExtraInfo());
			if( networkInfo.getExtraInfo().replace("\"","").equals(ssid) ) {
				return true;
			}
		}
		if(wifiInfo != null && wifiInfo.getSSID().replace("\"","").equals(ssid.replace("\"",""))) {
			return true;
		}
		return false;
	}

	public boolean isEnabledFlag() {
		return enabledFlag;
	}

	/**
	 * Sets the shared flag and, when a settings instance exists, persists it through saveBoolean
	 * under key 15.
	 */
	public void setEnabledFlag(boolean flag) {
        enabledFlag = flag;
        SettingsManager2 smp = SettingsManager2.getInstance();
        if(smp != null) {
            smp.saveBoolean(15, flag);
        }
    }

    public String getGatewayString() {
        if(wifiManager != null) {
            if(getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ip = wifiInfo.getIpAddress();
                String gatewayString = (((ip >>  0) & 0xff))+ "." 
                                  +((ip >>  8) & 0xff) + "." 
                                  +((ip >> 16) & 0xff) + "." + "1";
                return gatewayString;
            }
        }
        return null;
    }
    
    // 0: not determined, 1: connected with a usable address, 2: printer network
    public int getConnectionType() {
        int result = 0;
         
        if(active) {
            if(isEnabledFlag()) {
                result = 2;
            } else {
                String gw = getGatewayString();
                if(gw == null) { return result; }
                if(gw.equals(Constants.getPrinterAddress())) {
                    result = 2;
                } else {
                    String ip = getIpString();
                    if( ip != null &&
                        ! ip.equals("0.0.0.0") &&
                        ! ip.equals("0.0.0.1") &&
                        ! ip.startsWith("169.254.") &&
                        ! ip.equals("127.0.0.0") ) {
                        result = 1;
                    }
                }
            }
        }
        return result;
    }


	// ping
	
	public boolean pingHost(String host, int count) {
	    // Blocks until the ping process exits. The result is true only for exit code 0; a null
	    // host, a count of 0 or less, an IOException or an interrupt all give false, and an
	    // interrupt also restores the thread's interrupt flag.
	    boolean result = false;
	    if(host == null || count <= 0) {
	        return false;
	    }
	    String cmdArray[] = { "ping", "-c " + count, host };
	    Process process = null;
	    try {
	        ProcessBuilder pb = new ProcessBuilder();
	        pb.command( cmdArray );
	        pb.redirectErrorStream( true );
	        process = pb.start();
	        process.waitFor();
	    } catch(IOException e) {
	        e.printStackTrace();
	    } catch( InterruptedException e ) {
	        e.printStackTrace();
	        Thread.currentThread().interrupt();
	        process = null;
	    }

	    if(process != null && process.exitValue() == 0)  {
	        result = true;
	    }
	    return result;
	}
	
	/**
	 * Sends three echo requests through pingHost; true when ping exits with 0.
	 */
	public boolean pingOnce(String host) {
	    return pingHost(host, 3);
	}

	
	// wifi network manager
	
	public int connectWifi(Context context, String ssid) {
		Log2.debug("WifiNetwork", "connectWifi : " + ssid);
		if(context == null) {
			return -1;
		}
		if(ssid == null) {
			Log2.debug("WifiNetwork", "ssid is Null");
			return -1;
		}
		int networkID = -1;
		try {
			wifiManager = (WifiManager)context.getSystemService(context.WIFI_SERVICE);

			if(wifiManager == null) {
				return -1;
			}

			List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
			if(wifiConfigList == null) { return -1; }

			Iterator<WifiConfiguration> wifiIterator = wifiConfigList.iterator();
			while (wifiIterator.hasNext()) {
				WifiConfiguration wifi = (WifiConfiguration) wifiIterator.next();
				Log2.debug("WifiNetwork", "ssid6 : " + wifi.SSID);
				if(wifi.SSID == null ) {
					continue;
				}
				String tmp = wifi.SSID.replace("\"", "");

				if (!tmp.equals(ssid)) {
					wifiManager.enableNetwork(wifi.networkId, false);
				} else {
					Log2.debug("WifiNetwork", "connect enable : " + tmp);
					wifiManager.disconnect();
					wifiManager.enableNetwork(wifi.networkId, true);
					wifiManager.reconnect();
					networkID = wifi.networkId;
					break;
				}
			}

			if(Build.VERSION.SDK_INT < 26) {
				wifiManager.saveConfiguration();
			}
		} catch (NullPointerException e) {;}

		return networkID;
	}
	
	/**
	 * Looks for a scanned AP whose SSID both matches a saved network and equals
	 * AppState.getTitle(). It returns 1 when no networks are saved, no AP qualifies or the device
	 * is already on that AP. Otherwise it returns the id of the saved or newly added network, or
	 * -1 when the add fails.
	 */
	public int connectToScannedPrinter(Context context) {

		wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if(configuredNetworks == null) {
        	return 1;
        }
        
		wifiManager.startScan();
		String name = AppState.getTitle();
        ScanResult selectedAp = null;
        List<ScanResult> newApList = wifiManager.getScanResults();
        // The break leaves only the inner loop, so when several scanned APs qualify, the last one
        // in scan order is chosen.
        for( ScanResult newAp: newApList ) {
        	for( int i = 0; i < configuredNetworks.size(); i ++ ) {
        		String savedApName = configuredNetworks.get(i).SSID;
        		savedApName = savedApName.replace("\"", "");
        		if( newAp.SSID.equals(savedApName)  &&
        				newAp.SSID.equals(name) ) {
        			Log2.debug("WifiNetwork", "password set : " + (configuredNetworks.get(i).preSharedKey != null));
                    selectedAp = newAp;
                    break;
        		}
        	}
        }
        if(selectedAp == null) {
        	return 1;
        }
        
		// Disables the current network so the target network is not outranked by it.
		WifiInfo info = wifiManager.getConnectionInfo();
		if ( info.getSSID() != null && info.getNetworkId() != -1) {
			if ( info.getSSID().replace("\"", "").equals(selectedAp.SSID.replace("\"", ""))) {
				return 1;
			}
			wifiManager.disableNetwork(info.getNetworkId());
		}
		        
        // Add network

		WifiConfiguration alternateConfig = new WifiConfiguration();

		// Set SSID.
		alternateConfig.SSID = "\"" + selectedAp.SSID + "\"";

		// Mode
		alternateConfig.hiddenSSID = true;
		// status
		alternateConfig.status = WifiConfiguration.Status.ENABLED;

		// GroupCiphers
		alternateConfig.allowedGroupCiphers
				.set(WifiConfiguration.GroupCipher.CCMP);
		alternateConfig.allowedGroupCiphers
				.set(WifiConfiguration.GroupCipher.TKIP);

		// KeyMgmt
		alternateConfig.allowedKeyManagement
				.set(WifiConfiguration.KeyMgmt.WPA_PSK);

		// PairwiseCiphers
		alternateConfig.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.CCMP);
		alternateConfig.allowedPairwiseCiphers
				.set(WifiConfiguration.PairwiseCipher.TKIP);

		// Protocols
		alternateConfig.allowedProtocols
				.set(WifiConfiguration.Protocol.RSN);

		// Compares the quoted form: when the saved entry matched above stores its SSID in quotes,
		// this loop finds it and reconnects to it instead of adding a duplicate.
		List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
		Iterator<WifiConfiguration> wifiIterator = wifiConfigList.iterator();
		while (wifiIterator.hasNext()) {
			WifiConfiguration wifi = (WifiConfiguration) wifiIterator.next();
			if (wifi.SSID != null && wifi.SSID.equals(alternateConfig.SSID)) {
				wifiManager.disconnect();
				wifiManager.enableNetwork(wifi.networkId, true);
				wifiManager.reconnect();
				return wifi.networkId;
			}
		}
		int networkId = wifiManager.addNetwork(alternateConfig);
		if (networkId == -1) {
			Log2.debug("WifiNetwork", "addNetwork error");
			return networkId;
		}
		Log2.debug("WifiNetwork", "addNetwork ok");
		alternateConfig.networkId = networkId;

		if(Build.VERSION.SDK_INT < 26) {
			wifiManager.saveConfiguration();
		}
		wifiManager.updateNetwork(alternateConfig);
		wifiManager.disconnect();
		wifiManager.enableNetwork(alternateConfig.networkId, true);
		wifiManager.reconnect();
		return networkId;
	}
	
	/**
	 * Blocks the caller for 10 seconds after starting a scan, then returns whatever results the
	 * manager holds; an interrupt is only printed.
	 */
	public List<ScanResult> scanNetworks() {
		if(appContext == null) {
			return null;
		}
		if(wifiManager == null) {
			return null;
		}
		wifiManager.startScan();
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return wifiManager.getScanResults();
	}
	
	/**
	 * Returns the distinct unquoted SSIDs, in scan order, that contain any filter
	 * case-insensitively. It never returns an empty list: no match, a null argument or a missing
	 * manager all give null. It waits 2 seconds after starting the scan.
	 */
	public ArrayList<String> scanForSsids(Context context, ArrayList<String> ssidFilters) {
		ArrayList<String> retArrayList = new ArrayList<String>();
		if( context == null ) { return null; }
		if( ssidFilters == null ) { return null; }
		if(wifiManager == null) { return null; }
		wifiManager = (WifiManager)context.getSystemService(context.WIFI_SERVICE);
		
		wifiManager.startScan();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		List<ScanResult> scanResults = wifiManager.getScanResults();
		for (ScanResult result : scanResults) {
			String str = result.SSID.replace("\"","");
				
			for( int i = 0; i < ssidFilters.size(); i++ ) {
				String subStr = (String)ssidFilters.get(i);
				if(str.toLowerCase().indexOf(subStr.toLowerCase()) != -1 &&
						retArrayList.indexOf(str) == -1 ) {
					retArrayList.add(str);
				}
			}
		}
		
		if(retArrayList != null && retArrayList.size() == 0) { retArrayList = null; }
		return retArrayList;
	}

	public String getIpString() {
		if(wifiManager == null) { return null; }
		if(getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			int ip = wifiManager.getConnectionInfo().getIpAddress();
			return ( ((ip >>  0) & 0xff) )+ "." 
			      +( ((ip >>  8) & 0xff) )+ "." 
			      +( ((ip >> 16) & 0xff) )+ "." 
			      +( ((ip >> 24) & 0xff) );
		}
		return null;
	}
	
	public InetAddress getInetAddress() {
		if(wifiManager == null) {
			return null;
		}
		
		if(getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			return null;
		}
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		
		// Bytes are laid out low byte first, giving the dotted order that getIpString prints; four
		// bytes make an IPv4 address.
		byte[] addrBytes = {
				(byte)((ip >>  0) & 0xff),
				(byte)((ip >>  8) & 0xff),
				(byte)((ip >> 16) & 0xff),
				(byte)((ip >> 24) & 0xff) };
		try {
			return InetAddress.getByAddress(addrBytes);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getConnectedSsid() {
		if(wifiManager == null) {
			return null;
		}
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Returned as the platform gives it, possibly with quotes; callers elsewhere in this class
		// strip quotes before comparing.
		String result = wifiInfo.getSSID();
		return result;
	}
	
	/**
	 * Returns the raw packed int, or 0 when the context or manager is missing; it also replaces
	 * the shared manager.
	 */
	public int getIpAddress(Context context) {
		if(context == null) {
			Log2.debug("WifiNetwork", "context : null");
			return 0;
		}
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager == null) {
			Log2.debug("WifiNetwork", "wifiManager : null");
			return 0;
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		return ip;
	}
	
	private boolean removeNetwork(int networkId) {
		boolean result;
		
		// Passes the platform's result through; removeNetworksContaining only logs a false result.
		result = wifiManager.removeNetwork(networkId);
		if(result){ 
			return true; 
		}
		return false;
	}
	
	public int getWifiState() {
		if(wifiManager == null) {
			// UNKNOWN when there is no manager, so callers comparing against WIFI_STATE_ENABLED
			// treat it as off.
			return WifiManager.WIFI_STATE_UNKNOWN;
		}
		
		int state = wifiManager.getWifiState();
		return state;
	}
	
	public boolean isWifiEnabled() {
		if(wifiManager == null) {
			return false;
		}
		return wifiManager.isWifiEnabled();
	}
	
    /**
     * onReceive only logs and does nothing with the intent.
     */
    class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log2.debug("WifiNetwork", "Receive BrouadcastReceiver");
        }
    }
	
}
