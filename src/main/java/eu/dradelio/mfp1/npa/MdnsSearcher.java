/*
 * Finds devices on the local network that advertise the "_host-config._udp.local." mDNS service,
 * using JmDNS. It reports each one's address, name, model and serial to a DiscoveryListener.
 * getInstance keeps one shared object, and its constructor creates a Wi-Fi multicast lock.
 * startSearch takes the lock, creates JmDNS on the WifiNetwork address and registers
 * serviceListener. A new service is then resolved, and handleServiceInfo parses it. stopSearch
 * undoes those steps, and destroy also clears the listener and the shared instance. The JmDNS
 * object and the lock are static, so every instance shares them.
 */
package eu.dradelio.mfp1.npa;

import android.content.Context;
import android.net.wifi.WifiManager;

import eu.dradelio.mfp1.ui.fragments.BaseFragment;

import java.io.IOException;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class MdnsSearcher {

	private final String						tag = "NSD Service Manager";
	private static JmDNS							jmDns;
	private Context 							context;
	/**
	 * Whether this lock is held is also how startSearch tells that a search is already running.
	 */
	private static WifiManager.MulticastLock 	multicastLock;
	String 										lastServiceName = null;
	DiscoveryListener							listener = null;
	private static MdnsSearcher					instance = null;
	
    public interface DiscoveryListener {
        void onServiceFound(String ipAddress, String prnName, String modelName, String serialName);
    }
	
	
	public static MdnsSearcher getInstance(Context context) { if(instance == null) instance = new MdnsSearcher(context); return instance; }
	/**
	 * Unlike getInstance, this never creates an instance, so it returns null until getInstance has
	 * been called or after destroy.
	 */
	public static MdnsSearcher getExisting() { if(instance == null) return null; return instance; }
	
	public MdnsSearcher(Context context) {
		this.context = context;
		createMulticastLock2();
	}

	public void setListener( DiscoveryListener li ) { listener = li; }
	/**
	 * Stops the search first, so the lock is released and the service listener removed before the
	 * references are cleared. After this, getInstance builds a fresh instance and a new lock.
	 */
	public void destroy() { stopSearch(); setListener( (DiscoveryListener)null ); jmDns = null; instance = null; }

	private void handleServiceInfo(ServiceEvent info) {
		BaseFragment.Log2.debug(tag, "nsdDataAnalyze");
        ServiceInfo 					resolveInfo = info.getInfo();
        String 				ipAddress = "";
        String 				prnName = "";
        String 				modelName = "";
        String				rawMdnsName = "";
        String				serialName = "";
        List<Inet4Address>	address4 = new ArrayList<Inet4Address>();
        
        String				ipv4 = resolveInfo.getHostAddress();
        byte[]				bytes = ipv4.getBytes();
        int					length = ipv4.length();
        
        // The reported address is taken from the IPADDRESS text property and not from the resolved
        // host address.
        ipAddress = resolveInfo.getPropertyString("IPADDRESS");
        prnName = resolveInfo.getName();
        rawMdnsName = resolveInfo.getPropertyString("MDNSNAME");
        
        // Drops the first and last characters. For example, an MDNSNAME of 10 characters leaves
        // characters 1 to 8. The property must be at least 2 characters long.
        modelName = rawMdnsName.substring(1, rawMdnsName.length() - 1);
        serialName = resolveInfo.getPropertyString("SERIALNUM");
        // Drops the first three characters and the last one. For example, a SERIALNUM of 12
        // characters leaves 8. The property must be at least 4 characters long.
        serialName = serialName.substring(3, serialName.length() - 1);


        
        // With no listener set, the service is parsed and logged but not reported.
        if(listener != null) {
            BaseFragment.Log2.debug(tag, "NSD Callback");
            BaseFragment.Log2.debug(tag, "IPAddress : " + ipAddress);
            BaseFragment.Log2.debug(tag, "Prn Name : " + prnName);
            BaseFragment.Log2.debug(tag, "Model Name : " + modelName);


            // link-local (auto IP) addresses are not reported
            if(!ipAddress.startsWith("169.254.")) {
                listener.onServiceFound(ipAddress, prnName, modelName, serialName);
            } else {
                BaseFragment.Log2.debug(tag, "Auto IP Printer!!! : " + ipAddress);
            }
        }
	}
	
	private void createMulticastLock2() {
        WifiManager wifi = (WifiManager)context
                .getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock("for JmDNS");
        // Without reference counting, one release frees the lock however many times it was
        // acquired, so isHeld tracks whether a search is running.
        multicastLock.setReferenceCounted(false);
	}
	
	private boolean startJmDns() {
		boolean	bRet = false;

        BaseFragment.Log2.debug(tag, "runnable");
        BaseFragment.Log2.debug(tag, "start!");

        // The lock is taken before JmDNS is created so multicast packets reach the app. It is
        // released again below if creation fails.
        multicastLock.acquire();
        try {
            // Any exception, including one from WifiNetwork, closes any partly created JmDNS and
            // sets it to null.
            jmDns = JmDNS.create(WifiNetwork.getInstance(context).getInetAddress());
        } catch(Exception e) {
            try {
                if(jmDns != null) {
                    jmDns.close();
                }
            } catch (IOException e1) {
            }
            jmDns = null;
        }

        if(jmDns != null) {
            // From this point on, advertisements of the service type arrive in serviceAdded.
            jmDns.addServiceListener("_host-config._udp.local.", serviceListener);
            bRet = true;

        } else {
            BaseFragment.Log2.debug(tag, "jmDNS null!!!!");
            multicastLock.release();
        }
		return bRet;
	}

	ServiceListener serviceListener = new ServiceListener() {
		@Override
		public void serviceAdded(ServiceEvent service) {
			BaseFragment.Log2.debug(tag, "serviceAdded : " + service.getType() + ", " + service.getName());
            // Reads the static field once, so the null check and the request use the same object
            // even if stopSearch clears the field in the meantime.
            JmDNS dns = jmDns;
            if(dns != null) {
                // Asks for the service to be resolved with a 400 ms timeout. The resolved details
                // arrive in serviceResolved.
                dns.requestServiceInfo(service.getType(), service.getName(), 400L);
            }
		}
		@Override
		public void serviceRemoved(ServiceEvent service) {
			BaseFragment.Log2.debug(tag, "serviceRemoved");
		}
		@Override
		public void serviceResolved(ServiceEvent service) {
			BaseFragment.Log2.debug(tag, "serviceResolved");
            handleServiceInfo(service);
		}
	};

	/**
	 * Synchronized with stopSearch, so a start and a stop cannot interleave. A lock that is
	 * already held means a search is running, and this call is ignored.
	 */
	public synchronized void startSearch() {
        BaseFragment.Log2.debug(tag, "startSearch");
		if(multicastLock == null) {
            BaseFragment.Log2.warning(tag, "Ignore: NsdJmdns is not initialized.");
		} else if(multicastLock.isHeld()) {
            BaseFragment.Log2.warning(tag, "Ignore: Already multicastlock locked.");
		} else {
			startJmDns();
		}
	}

	public synchronized void stopSearch() {
        BaseFragment.Log2.debug(tag, "stopSearch");

        if(jmDns != null) {
            jmDns.removeServiceListener("_host-config._udp.local.", serviceListener);

            try {
                jmDns.close();
            } catch (IOException e) {
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        // Cleared even when no JmDNS existed, so the next startSearch always creates a new one.
        jmDns = null;

        if(multicastLock != null) {
            if(multicastLock.isHeld() == true) {
                multicastLock.release();
            }
        }
	}

}
