/*
 * Keeps a fixed, static table of alert descriptions, each an id plus four Android resource ids,
 * and looks them up by id. getInstance creates the single instance on first call and fills the
 * shared list through initAlerts. findById walks that same static list, so getInstance must have
 * run at least once beforehand; until then the list is null.
 */
package eu.dradelio.mfp1.core;

import eu.dradelio.mfp1.R;

import java.util.ArrayList;

// This is a singleton implementation
public class AlertRegistry {
		// Add new alerts here
		private static ArrayList<AlertInfo> alerts;
		private static AlertRegistry instance = null;		
		
		/**
		 * Immutable from outside the class: its fields are package-visible and set only once, by
		 * the constructor through setValues.
		 */
		public static class AlertInfo {
			int id = 0;
			int titleRes = 0;
			int messageRes = 0;
			int secondaryRes = 0;
			int iconRes = 0;
			
			AlertInfo(int id, int titleRes, int messageRes, int secondaryRes, int iconRes) {
				setValues(id, titleRes, messageRes, secondaryRes, iconRes);
			}
		    
			private void setValues(int id, int titleRes, int messageRes, int secondaryRes, int iconRes) {
				this.id = id;
				this.titleRes = titleRes;
				this.messageRes = messageRes;
				this.secondaryRes = secondaryRes;
				this.iconRes = iconRes;				
			}
		    
			public int getId() {
				return id;
			}
			
			public int getTitleRes() {
				return titleRes;
			}
			
			public int getMessageRes() {
				return messageRes;
			}
			
			public int getSecondaryRes() {
				return secondaryRes;
			}
			
			public int getIconRes() {
				return iconRes;
			}			
		}
		
		/**
		 * Linear scan that returns the first entry whose id matches, so if two entries share an id
		 * the earlier one wins. For example, id 100 returns the last entry added by initAlerts.
		 */
		public static AlertInfo findById(int id) {
			// Return alert info or null if not found
			for (int i = 0; i < alerts.size(); ++i) {
				if (alerts.get(i).getId() == id) {
					return alerts.get(i);
				}
			}
			return null;
		}
		
		public static AlertRegistry getInstance() {
			if (instance == null) {
				instance = new AlertRegistry();
				initAlerts();
			}
			return instance;
		}
		
		/**
		 * The list is cleared before refilling, so calling this again rebuilds the same four
		 * entries instead of appending duplicates.
		 */
		private static void initAlerts() {
			if (alerts == null) {
				alerts = new ArrayList<AlertInfo>();
			} else {
				alerts.clear();
			}

			alerts.add(new AlertInfo(1, R.string.connectionError, R.string.connectionError_message, 0, R.drawable.error_communication));
			alerts.add(new AlertInfo(2, R.string.printerNotFound, R.string.nostr, R.drawable.no_printer_found, 0));
			alerts.add(new AlertInfo(3, R.string.communicationError, R.string.communicationError_message, 0, R.drawable.error_communication));
			alerts.add(new AlertInfo(100, R.string.sw_alert_tray_open_title, R.string.sw_alert_tray_open_message_verite55, 0, R.drawable.warning_trayopen_verite55));
		}
}
