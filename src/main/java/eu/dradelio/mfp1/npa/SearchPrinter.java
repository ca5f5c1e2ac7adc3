/*
 * Connects to a printer on a background thread and then locates it by mDNS. startSearch sets
 * running, arms a 100 ms timer and starts a SearchWorker. The worker first tries the connection
 * saved in preferences; otherwise it joins either a direct SSID (start mode 1) or the current
 * router network, then runs discoverPrinters to select a printer in MainActivity. Every wait loop
 * sleeps 100 ms and exits once running is cleared, which stopSearch or the timer's timeout does.
 * The caller learns the outcome through SearchCallback: an SSID list to choose from (answered with
 * setSsid), the final result, or a timeout.
 */
package eu.dradelio.mfp1.npa;

import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.core.Constants;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchPrinter {
	/**
	 * Filled lazily by getInstance and cleared by release, so the first getInstance after release
	 * builds a fresh object with new collaborators.
	 */
	public static SearchPrinter instance;
	/**
	 * Called from background threads: onSsidList and onResult from the worker thread, and
	 * onTimeout from the timer thread.
	 */
	public interface SearchCallback {
		void onSsidList(ArrayList<String> ssids);
		void onResult(boolean isConnected);
		void onTimeout();
	}
	
	SettingsManager2 prefs = null;
	ConnectModel connectModel = null;
	WifiNetwork wifiNetwork = null;
	Thread searchThread = null;	
	/**
	 * Set when the connection step ends, whether by the worker, a timeout or stopSearch; while it
	 * is false, each timer tick advances connectTicks.
	 */
	private boolean searchDone = false;
	/**
	 * Timeout counter in 100 ms timer ticks. It is reset at start, when an SSID list is offered
	 * and by setSsid, so a user's choice restarts the timeout.
	 */
	private int connectTicks = 0;
	
	/**
	 * True while the SSID list is with the callback and no answer has come through setSsid.
	 */
	private boolean ssidCallbackPending = false;
	
	private NpaCommand wifiHelper = null;

	private SearchCallback callback = null;

	/**
	 * The chosen direct SSID. searchSsid clears it and then waits until it is non-null, either
	 * from setSsid or from the first scan result when no callback is set.
	 */
	private String ssid = null;

	/**
	 * Collects the shared settings, Wi-Fi, connect-model and command singletons; the Wi-Fi one is
	 * built from the main activity, so AppState must already hold it.
	 */
	SearchPrinter() {
		Log2.debug(tag, "Create SearchPrinter");
		prefs = SettingsManager2.getInstance();
		wifiNetwork = WifiNetwork.getInstance(AppState.getMainActivity());
		connectModel = ConnectModel.getInstance();
		wifiHelper = NpaCommand.getInstance();
	}
	
	public static SearchPrinter getInstance() {
		if (instance == null) {
			instance = new SearchPrinter();
		}
		return instance;
	}
	

	final private String tag = "Search Printer";

	
	/**
	 * Cancel flag shared with the worker and timer threads. startSearch sets it; stopSearch, a
	 * timeout and the end of the worker clear it; every wait loop checks it.
	 */
	boolean running = false;
	
	
	/**
	 * Polls the device's own address until it is usable and returns the x.x.x.1 address of that
	 * subnet. It returns null on cancel, when the Wi-Fi object is missing, or after about 101
	 * failed checks at 100 ms (about 10 s).
	 */
	private String waitForIp(boolean direct){
		int result = 1;
		String errorLog = null;
		String ipAddr = null;
		int waitCount = 0;
		while(result != 0){
			if(!running) {
				errorLog = "Thread Cancel";
				result = -3;
				break;
			}
			if(wifiNetwork == null) {
				errorLog = "WifiNetwork instance is not ready.";
				result = -2;
				break;
			}
			
			// gateway address (x.x.x.1) of the current network
			int addr = wifiNetwork.getIpAddress(AppState.getMainActivity());
			ipAddr = ((addr >> 0) & 0xff) + "." + 
						 ((addr >> 8) & 0xff) + "." + 
						 ((addr >> 16) & 0xff) + ".1";
			
			if(ipAddr.equals("0.0.0.0") || ipAddr.equals("0.0.0.1")){
				if(waitCount > 100) {
					errorLog = " check IPAddress timeout";
					result = -1;
					break;
				}
				
				try {Thread.sleep(100);} catch (InterruptedException e) { e.printStackTrace(); } 
				waitCount++;
			} else {
				result = 0;
			}
		}
		
		if(result == 0) return ipAddr;
		else {
			Log2.debug(tag, errorLog);
			return null;
		}

	}
	
	/**
	 * Joins the SSID, then polls up to 100 times at 100 ms (about 10 s) until the connected SSID
	 * equals it. Returns false if no network id was obtained, on cancel, or when the polls run
	 * out.
	 */
	private boolean connectToSsid (String direct_ssid) {
		Log2.debug(tag, "connectionSSID() called.");
		int networkId = -1;
		if(wifiNetwork != null) {
			// Saved entries whose name contains the SSID are removed first, so only the network
			// added next is left for it.
			wifiNetwork.removeNetworksContaining(AppState.getMainActivity(), direct_ssid);
			// cipher type 0 without a key, 2 with a key
			networkId = Constants.DEFAULT_VALUE == null ? 
							wifiNetwork.connectToNetwork(
									AppState.getMainActivity(),
									direct_ssid, 
									null, 
									0, 
									false) 
								: 
							wifiNetwork.connectToNetwork(
									AppState.getMainActivity(), 
									direct_ssid,
									Constants.DEFAULT_VALUE, 
									2, 
									false);
		}
		boolean isExitCond = false;

		// -1 means the network was not added, or wifiNetwork is null; the method then returns
		// false without waiting.
		if(networkId != -1) {
			int cnt = 100;
			
			while (running && cnt > 0) {
				String connSsid = null;
				if(wifiNetwork != null) 
					 connSsid = wifiNetwork.getConnectedSsid();
				
				if (connSsid != null) {
		    		// The reported SSID may be wrapped in double quotes, so they are removed
		    		// before comparing with the plain name.
		    		String getDirectSsid = connSsid.replace("\"", "");
		    		Log2.debug(tag, "Check SSID... Connected:" + getDirectSsid + " Selected:" + direct_ssid);

		    		if (getDirectSsid.equals(direct_ssid)) {
						Log2.debug(tag, "Connected SSID = " + getDirectSsid);
						isExitCond = true; 
						break;
					} 
				}
				
				try {Thread.sleep(100);} catch (InterruptedException e) {};
				cnt--;
			}
			if(!isExitCond) {
				if(!running) Log2.debug(tag, "Exit by thread cancel/timeout.");
			}
		} 
		
		return isExitCond;
	}
	
	/**
	 * Reuses the printer saved under keys 23, 24 and 25 when the app was not started in mode 1 and
	 * that address answers one ping; on success it clears the printer list and stores the current
	 * SSID under key 16. On any failure it resets keys 23, 24, 54 and 25, so the next run does not
	 * try them again.
	 */
	private boolean restorePreviousConnection() {
		boolean result = false;
		int connKind = -1;
		String connMessage = null;
		String setIpAddr = null;
		
		
		// While running is set, this returns false at once and leaves the saved values untouched.
		if(running) return false;

		// start mode 1: started by NFC
		if(AppState.getMainActivity().getStartMode() != 1) {
			if(prefs != null) {
				connKind 	 		= prefs.getInt(25);
				connMessage 		= prefs.getString(23);
				setIpAddr 	 		= prefs.getString(24);
			}
			
			// All three saved values are needed; -1 in key 25 is the "nothing saved" value that
			// the reset below writes.
			if(connMessage != null && setIpAddr != null && 	connKind != -1) {
				if(wifiNetwork != null && wifiNetwork.pingOnce(setIpAddr)) {
					if(prefs != null) {
						AppState.getMainActivity().clearPrinters();
						// Only the fixed direct printer address sets the enabled flag; any other
						// saved address leaves it as it was.
						if(setIpAddr.equals(Constants.getPrinterAddress())) {
							wifiNetwork.setEnabledFlag(true);
						}
						Log2.debug(tag, "Add Prev Connection Printer : " + connMessage + "(" + setIpAddr + ")");
						prefs.saveString(16, wifiNetwork.getConnectedSsid());
						result = true;
					}
				}
			} 
		} else {
			Log2.debug(tag, "Start NFC. old Connection is not used");
		}
		
		if(!result && prefs != null) {
			prefs.saveString(23, null);
			prefs.saveString(24, null);
			prefs.saveString(54, null);
			prefs.saveInt(25, -1);
		}
		
		return result;
	}
	/**
	 * Direct connection path: makes sure Wi-Fi is on, waits 8 s, gets an SSID, joins it, then
	 * requires the connection to stay on that SSID for 100 consecutive checks with a valid local
	 * IP. On success the printer target becomes the fixed direct address on port 9100. It returns
	 * false when Wi-Fi stays off, no SSID is chosen, another network takes over, or running is
	 * cleared.
	 */
	private boolean connectDirect(){
		boolean result = false;
		
		boolean wifiEnabled = waitForWifiEnabled();
		if (wifiEnabled == false) {
			AppState.setLandscape(true);
			return false;
		}
		
		String direct_ssid = null;
		try {Thread.sleep(8000);} catch (InterruptedException e) {e.printStackTrace();};
		direct_ssid = searchSsid();
		if (direct_ssid == null) {
			AppState.setLandscape(false);
			return false;
		} else {
			Log2.debug(tag, "Direct Connection SSID :" + direct_ssid);
		}

		result = false;
		
		// At 100 ms per loop, 100 consecutive matches means about 10 s of stable connection.
		int SSID_AUTH_CNT_MAX = 100;
		int ssidAuthCnt =0;
		boolean connectFlg = false;
		
		AppState.setLandscape(true);
		
		while(running) {
			// Rejoins whenever the flag is false; the else branch below clears it when the join
			// failed or wifiNetwork is null.
			if (!connectFlg) {
				if (connectToSsid(direct_ssid)) connectFlg = true;
			}
			if ((wifiNetwork != null) && connectFlg) {
				String connectedSsid = wifiNetwork.getConnectedSsid();
				
				// A null SSID or "<unknown ssid>" counts as a disconnection: the count resets, but
				// the loop keeps waiting instead of failing.
				if (connectedSsid != null && !connectedSsid.equals("<unknown ssid>")) {
					String connectedSsid2 = connectedSsid.replace("\"", "");
					
					// count consecutive checks on the selected SSID
					if (direct_ssid.equals(connectedSsid2)) {
						ssidAuthCnt += 1;
					} else {
						ssidAuthCnt = 0;
					}
					
					// Past 100 matches, the count keeps growing while no valid address exists, so
					// the IP check repeats each loop until an address appears.
					if (ssidAuthCnt >= SSID_AUTH_CNT_MAX) {
						InetAddress localInetAddress = wifiNetwork.getInetAddress();
						if (localInetAddress != null) {
							String localIpAddr = localInetAddress.getHostAddress();
							if (AppUtils.isValidIpAddress(localIpAddr)) {
								Log2.debug(tag, "Stable OK: Connected SSID = " + connectedSsid2);
								result = true;
								break;
							}
						}
					} else if (ssidAuthCnt == 0) {
						Log2.debug(tag, "Detected an unexpected connection!! SSID = " + connectedSsid2);
						break;
					}
				}
				else {
					Log2.debug(tag, "Detected a disconnection!!");
					ssidAuthCnt = 0;
				}
			} else {
				connectFlg = false;
				ssidAuthCnt = 0;
			}
			
			try {Thread.sleep(100);} catch (InterruptedException e) {};
		}
		
		if(!result) {
			if(!running) Log2.debug(tag, "Exit by thread cancel/timeout.");
		}
		
		if (result) {
			if (wifiNetwork != null) {
				wifiNetwork.setEnabledFlag(true);
			}
			AppState.getMainActivity().setPrinterIp(Constants.getPrinterAddress());
			AppState.getMainActivity().setPrinterPort(9100);
		}

		return result;
	}
	
	/**
	 * Router path: makes sure Wi-Fi is on and takes the subnet's x.x.x.1 address as the candidate
	 * printer. Only when it equals the fixed direct printer address is it kept and the enabled
	 * flag set; otherwise the printer IP is stored as null. Returns false only when Wi-Fi stays
	 * off or no address came up, so true does not mean a printer IP was kept.
	 */
	private boolean connectRouter(){
		int connectResult = 0;
		String printerIp = null;
		
		connectResult = waitForWifiEnabled() ? 0 : -1;
		
		if(connectResult == 0) {
			//get Printer Ip
			printerIp = waitForIp(true);
			if (printerIp == null) return false;

			if (printerIp != null && wifiNetwork != null) {
				if(printerIp.equals(Constants.getPrinterAddress())) {
					wifiNetwork.setEnabledFlag(true);
				} else {
					wifiNetwork.setEnabledFlag(false);
					printerIp = null;
				}
			}

			// Port 9100 is set even when the IP was cleared above.
			AppState.getMainActivity().setPrinterIp(printerIp);
			AppState.getMainActivity().setPrinterPort(9100);
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Chooses the path by start mode. Mode 1 uses the direct SSID and, on success, switches the
	 * activity to QR start mode and saves key 15 as true and the SSID under key 16. Other modes
	 * save key 15 as false and use the router path. The worker later reads key 15 to choose the
	 * alert command.
	 */
	private boolean startConnection() {
		boolean result = true;
		// start mode 1: started by NFC
		if(AppState.getMainActivity().getStartMode() == 1) {
			Log2.debug(tag, "Start Direct Connection");
			if(connectDirect()) {
				AppState.getMainActivity().setStartModeQr();
				if (wifiNetwork != null && prefs != null) {
					wifiNetwork.setEnabledFlag(true);
					prefs.saveBoolean(15, true);
					prefs.saveString(16, wifiNetwork.getConnectedSsid());
				}
			} else {
				result = false;
			}
			
		} else {
			Log2.debug(tag, "Start router Connection");
			if (prefs != null) prefs.saveBoolean(15, false);

			if (!connectRouter()) {
				result = false;
			} 
		}
		
		return result;
	}
	
	/**
	 * Turns Wi-Fi on if it is off and polls up to 50 times at 100 ms (about 5 s), leaving early on
	 * cancel. The result is the state read after the wait, so a late switch-on still counts.
	 */
	private boolean waitForWifiEnabled() {
		int wCount = 0;

		if (wifiNetwork != null) {
			if (wifiNetwork.isWifiEnabled() == false) {
				wifiNetwork.setWifiEnabled(true);
				while (wifiNetwork != null && wifiNetwork.isWifiEnabled() == false) {
					if (wCount == 50) {
						Log2.debug(tag, "Wi-Fi Disabled");
						break;
					}
					if(running) {
						try {Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						wCount++;
					} else {
						Log2.debug(tag, "Thread Cancel");
						break;
					}
				}
			}
		}
		boolean result = wifiNetwork != null ? wifiNetwork.isWifiEnabled() : false;
		return result;
	}
	
	/**
	 * Scans for the SSIDs of the ConnectModel entries and returns the chosen one, or null on
	 * cancel, repeated scan failure, no match, or a missing model. With a callback, the list is
	 * offered and the worker blocks until setSsid supplies a name or running is cleared; without
	 * one, the first found SSID is used.
	 */
	private String searchSsid() {
		Log2.debug(tag, "ssidSearch");
		ArrayList<String> searchList = null;
		String errorLog = null;
		
		ssid = null;
		int getListFlag = 1;
		int scanningRetryCount=0;
		
		if(connectModel != null) {
			
			ArrayList<String> connectModelList = new ArrayList<String>();
			ArrayList<ConnectModel.ConnectEntry> itemlist = connectModel.getEntries();
			for (int i = 0; i < itemlist.size(); i++) {
				ConnectModel.ConnectEntry item = itemlist.get(i);
				connectModelList.add(item.getSsid());
			}
			
			while(getListFlag != 0 ) {
				if(running) {
					if(wifiNetwork != null) {
						searchList = wifiNetwork.scanForSsids(AppState.getMainActivity(), connectModelList);
					}
					// The check comes before the increment, so four scans run in all (counts 0 to
					// 3) before giving up, with no pause between them.
					if(searchList == null) {
						if(scanningRetryCount == 3) {
							errorLog = "No get SSID List";
							break;
						}
						scanningRetryCount++;
					} else {
						getListFlag = 0;
					}
				} else return null;
			} 
			if(getListFlag == 0) {
				if(searchList.size() >= 1) {
					if (ssid == null) {
						// The timeout count restarts when the list is offered, so the user gets
						// the full timeout to choose.
						if (callback != null) {
							// let the user pick one of the found SSIDs
							ssidCallbackPending = true;
							connectTicks = 0;
							
							callback.onSsidList(searchList);
						
						} else {
							Log2.warning(tag, "A 'callbacks' is not registered!!");
							ssid = searchList.get(0);
						}
					}
					// Only a non-null setSsid value or a cancel ends this wait; setSsid(null)
					// keeps it waiting.
					while (ssid == null) {
						if(running) {
							try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();};
						} else {
							errorLog = "Thread Cancel";
							Log2.debug(tag, errorLog);
							return null;
						}
					}
					return ssid;
				} else {
					errorLog = "SSID not Found";
				}
			}
		}
		else {
			errorLog = "ConnectModelData instance is not ready.";
		}
		
		Log2.debug(tag, errorLog);
		return null;
	}
	
	
	/**
	 * Runs on the timer thread every 100 ms after startSearch and ends the connection step through
	 * onConnectionTimeout once connectTicks passes the limit for the current mode.
	 */
	private class ConnectTimer extends TimerTask {
		// ticks of 100 ms
		private int timeoutTicks = 500;
		
		@Override
		public void run() {
			Log2.debug(tag, "connectTimer : " + connectTicks);
			
			// Ticks stop counting once searchDone is set, though the timer may keep firing until
			// it is cancelled.
			if(!searchDone) {
				connectTicks++;
				
				// connect type 2: WPS
				if (AppState.getColumnLimit() == 2) {
					Log2.debug(tag, "connectTimer_wps : " + connectTicks);
					if (connectTicks > 1800) {
						onConnectionTimeout();
					}
				} else {
					if (connectTicks > timeoutTicks) {
						onConnectionTimeout();
					}
				}
				
			}
		}
		
	}
	
	Timer timer = null;
	
	/**
	 * Reports the timeout, then clears running so the worker's wait loops exit, marks the step
	 * done and cancels the timer. It runs on the timer thread, so the worker ends on its own
	 * afterwards and goes on to its own onResult.
	 */
	private void onConnectionTimeout() {
		Log2.debug(tag, "connection Timeout!!");
		if(callback != null) {
			callback.onTimeout();
		}
		
		running = false;
		searchDone = true;
		
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Runs the mDNS search and polls MainActivity's printer list every 100 ms to select a printer.
	 * The target is any printer with extra data in direct mode, else the one whose extra equals
	 * the expected model, else the one at the last saved IP (key 21), else index 0 when neither is
	 * known. After a match it waits until the printer count stops changing; without a match it
	 * falls back to index 0 after a limit. Returns found on cancel and false when the searcher is
	 * missing or retries fail; otherwise true.
	 */
	private synchronized boolean discoverPrinters(){

		MdnsSearcher jmDNS = MdnsSearcher.getInstance(AppState.getMainActivity());
		// Each retry covers about 100 polls (10 s), so 20 retries allow about 200 s when the
		// column limit is 2, and 5 retries about 50 s otherwise.
		int retryCountMax;
		if (AppState.getColumnLimit() == 2) {
			retryCountMax = 20;
		} else {
			retryCountMax = 5;
		}
		String printerIpAddr = AppState.getMainActivity().getPrinterIp();
		
		boolean wifiDirectMode = false;
		// Direct mode is inferred from the printer IP that the connection step set being the fixed
		// direct address.
		if(printerIpAddr != null) {
			if(printerIpAddr.equals(Constants.getPrinterAddress())) {
				Log2.debug(this.tag, "JmDNS Direct Search");
				wifiDirectMode = true;
			}
		}
		if(jmDNS == null) {
			Log2.debug(this.tag, "JmDNS Null");
			return false;
		}

		jmDNS.startSearch();

		
		//wait for the search timeout if a printer is not detected.
		int terminalQuantity = wifiDirectMode ? 100 : 300;
		// Counts polls with an unchanged printer count after a match; terminalQuantity above is
		// about 10 s (direct) or 30 s of unmatched polls when a model is known.
		int terminalQuantity2 = 0;
		int loopQuantity = 0;
		int scanLoopCount = 0;
		int itemQuantity = 0;
		int itemQuantityOld = 0;
		boolean searchFlg =	true;
		boolean found = false;    
		String printerModel = null;
		String lastPrinterIp = null;
		
		int retryCount = 0;

		// The expected model comes from AppState first, then key 54, then key 56.
		lastPrinterIp = prefs.getString(21);
		printerModel = AppState.getReplaceText();
		
		if (printerModel == null || printerModel.equals("")) {
			SettingsManager2 prefs = SettingsManager2.getInstance();
			printerModel = prefs.getString(54);
			if (printerModel == null || printerModel.equals("")) {
				printerModel = prefs.getString(56);
			}
		}
		
		while (searchFlg == true) {
			if (!running) {
				jmDNS.stopSearch();
				return found; // stopped once its printer was found and selected: that is no failure
			}
			itemQuantity = AppState.getMainActivity().getPrinterCount();
			
			if(found == false) {
				
				for(int i = 0 ; i < itemQuantity ; i++){
					MainActivity.Printer item = MainActivity.getPrinter(i);
					if(item == null) continue;
					
					if(item.getExtra() != null) {
						Log2.debug(this.tag, "getPrinterData("+ i + ") : "+ item.getName() + ", " + item.getIp() +
								", " + item.getModel());
					} else continue;
					
					// The first printer with extra data is taken, and the outer loop ends at once,
					// skipping the wait for a stable count.
					if(wifiDirectMode == true) {
						AppState.getMainActivity().selectPrinter(i);
						found = true;
						searchFlg = false;
						terminalQuantity2 = 0;
						break;
					}
					
					// With no model but a saved IP, each printer at that IP is selected in turn
					// without a break, so the last match stays selected.
					if(printerModel == null) {
						if(lastPrinterIp != null) {
							if(item.getIp().equals(lastPrinterIp)) {
								AppState.getMainActivity().selectPrinter(i);
								found = true;
								terminalQuantity2 = 0;
							}
						}
						continue;
					} else if(!item.getExtra().equals(printerModel))continue;
					
					AppState.getMainActivity().selectPrinter(i);
					found = true;
					terminalQuantity2 = 0;
					break;
				}
				// With neither a model nor a saved IP, the first printer is taken as soon as the
				// list is non-empty.
				if(printerModel == null && lastPrinterIp == null && itemQuantity != 0 && found == false){
					AppState.getMainActivity().selectPrinter(0);
					found = true;
					terminalQuantity2 = 0;
				}
				// Fallback counters run only while printers exist but none match: after 100 polls
				// for a saved IP alone, or terminalQuantity polls for a model, index 0 is
				// selected.
				if(printerModel != null || lastPrinterIp != null ) {
					if(found == false && itemQuantity != 0) {
						loopQuantity++;
						if(printerModel != null) {
							if (loopQuantity >= terminalQuantity) {
								AppState.getMainActivity().selectPrinter(0);
								searchFlg = false;
							}
						} else {
							if (loopQuantity >= 100) {
								AppState.getMainActivity().selectPrinter(0);
								searchFlg = false;
							}
						}
					}
				} 
			} else {
				// stop when the printer count stays unchanged
				if(itemQuantityOld == itemQuantity) {
					terminalQuantity2++;
					// 150 polls, about 15 s, without the count changing ends the search.
					if(terminalQuantity2 == 150) searchFlg = false;
				} else {
					terminalQuantity2 = 0;
				}
				itemQuantityOld = itemQuantity;
			}
			
			// About every 100 polls the mDNS search restarts. Once retryCount passes
			// retryCountMax, it returns false when no model is known or no printer exists;
			// otherwise it selects index 0.
			if (scanLoopCount > 100) {
				retryCount++;
				if (retryCount > retryCountMax) {
					Log2.debug(this.tag, "(JmDNS) Not found Printer");
					jmDNS.stopSearch();
					if(printerModel == null) return false;
					if(itemQuantity == 0) return false;
					AppState.getMainActivity().selectPrinter(0);
					searchFlg = false;
				} else {
					// restart the search
					jmDNS.stopSearch();
					jmDNS.startSearch();
				}
				scanLoopCount = 0;
			}
			
			try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
			scanLoopCount++;
		}
		
		jmDNS.stopSearch();
		
		// Also reached after a fallback selection, so true does not always mean the preferred
		// printer was matched.
		return true;
	}
	
	public void setCallback(SearchCallback listener) {
		callback = listener;
	}
	/**
	 * Answers onSsidList: clears the pending flag, restarts the timeout count and stores the name
	 * that releases searchSsid's wait.
	 */
	public void setSsid(String s) {
		if(ssidCallbackPending == true) {
			ssidCallbackPending = false;
		}
		connectTicks = 0;
		ssid = s;
	}
	
	/**
	 * Stops the search, drops the callback and collaborators, and clears the singleton so the next
	 * getInstance builds a new one.
	 */
	public void release() {
		stopSearch();
		setSsid((String)null);
		setCallback((SearchCallback)null);
		searchThread = null;
		prefs = null;
		wifiNetwork = null;
		connectModel = null;
		wifiHelper = null;
		instance = null;
	}
	/**
	 * Refuses while a previous search or its worker thread is still active. Otherwise it resets
	 * the state, clears the command queue and arms a daemon timer that ticks every 100 ms after a
	 * 100 ms delay.
	 */
	public boolean startSearch() {
		if(isSearching()) {
			Log2.debug(tag, "Already Searching Printer");
			return false;
		}
		
		Log2.debug(tag, "Searching Printer start");
		running = true;
		
		if(wifiHelper != null) {
			wifiHelper.clearCommandQueue();
		}
		
		setSsid((String)null);
		
		searchDone = false;
		connectTicks = 0;
		ssidCallbackPending = false;
		
		if(timer == null) {
			timer = new Timer(true);
			timer.scheduleAtFixedRate(new ConnectTimer(), 100, 100);
		} else {
			Log2.debug(tag, "cTimer != null");
		}
		// started once the timer is armed: the worker cancels it when its connection step ends
		searchThread = new Thread(new SearchWorker());
		searchThread.start();
		
		return true;
	}

	/**
	 * Only clears flags and cancels the timer; the worker sees running cleared at its next check
	 * and finishes. It logs, but still proceeds, when nothing is searching.
	 */
	public void stopSearch() {
		if(!isSearching()) {
			Log2.debug(tag, "Already Stop Searching");
		}
		running = false;
		searchDone = true;
		ssidCallbackPending = false;
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Acts only when nothing is searching, so the stopSearch call just resets flags before the new
	 * start; it returns false while a search runs.
	 */
	public boolean restartSearch() {
		if (isSearching()) {
			Log2.debug(tag, "Already searching");
			return false;
		}
		
		stopSearch();
		startSearch();
		return true;
	}
	
	/**
	 * After running is cleared, reports whether the last worker thread is still alive, so a new
	 * start waits until the old worker has fully exited.
	 */
	public boolean isSearching() {
		if(running == false && searchThread != null) {
			return searchThread.isAlive();
		} else {
			return running;
		}
	}

	public String getSsid() {
		return ssid;
	}
	
	
	/**
	 * Worker body: restore or connect, end the timeout phase, discover a printer, send an alert
	 * command and report the result. Result codes: 0 for success, -5 for a failed connection, -2
	 * for no printer found.
	 */
	class SearchWorker implements Runnable {
		
		@Override
		public void run() {
			int result = 0;
			
			Log2.debug(tag, "Check Prev Connection");
			if (!restorePreviousConnection()) {
				Log2.debug(tag, "Connection");
				if(!startConnection()) {
					Log2.debug(tag, "Connection False");
					result = -5;
				}
			}
			// The timeout covers only the connection step; the discovery that follows has its own
			// limits.
			searchDone = true;

			Timer t = timer;
			if(t != null) {
				t.cancel();
				timer = null;
			}

			
			if (result==0) {
				if (wifiNetwork != null) {
					wifiNetwork.setActive(true);
				}
				Log2.debug(tag, "JmDNS Start");
				if(discoverPrinters() == true) {
					String printerIpAddr = AppState.getMainActivity().getPrinterIp();
					if (printerIpAddr != null && prefs != null) {
						if (printerIpAddr.equals(Constants.getPrinterAddress())) {
							prefs.saveBoolean(15, true);
						}
					}
					
					// Key 15 marks a direct connection; then command 2 is sent three times 100 ms
					// apart, otherwise command 1 is sent once.
					if (prefs != null && prefs.getBoolean(15) == true) {
						int loopCount = 0;
						while(loopCount < 3) {
							Log2.debug(tag, "Connection OK -> NPA Send : " + loopCount);
							AppState.getMainActivity().sendAlertCommand(2);
							try {Thread.sleep(100);} catch (final InterruptedException e) {e.printStackTrace();}
							loopCount++;
						}
					} else {
						AppState.getMainActivity().sendAlertCommand(1);
					}
						
				} else {
					Log2.debug(tag, "Not Found Printer");
					result = -2;
				}
			}
			
			
			
			if(callback != null) {
				if(result==0) {
					AppState.setLandscape(false);
				} 
				callback.onResult((result == 0));
			}
			// running is cleared only after the callback, so isSearching stays true while onResult
			// runs.
			running = false;
		}
	}
}
