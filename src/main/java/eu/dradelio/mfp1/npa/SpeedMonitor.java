/*
 * Keeps a lazily created singleton with a speed value, min and max bounds, and a listener list
 * that getInstance initialises.
 */
package eu.dradelio.mfp1.npa;

import java.util.ArrayList;

public class SpeedMonitor {
	public interface Listener {}
	
	final public String name = "WifiSpeed";
	
	public float speed = 0;
	
	public ArrayList<Listener> listeners = null;
	
	private float maxSpeed = 0;
	private float minSpeed = 100000;
	private Thread thread = null;
	
	static SpeedMonitor instance;
	public SpeedMonitor() { }
	public static SpeedMonitor getInstance() {
		if(instance == null){
			instance = new SpeedMonitor();
			instance.initListeners();
		}
		return instance;
	}
	
	
	/**
	 * Ignores null and any listener already present by equals; listeners stays null until
	 * initListeners runs, which the public constructor does not do.
	 */
	public void addListener(Listener l) {
		if(l != null && listeners.indexOf(l) == -1) {
			listeners.add(l);
		}
	}
	
	public void initListeners() {
		listeners = new ArrayList<Listener>();
	}

}
