/*
 * Shows the Wi-Fi networks a device can join during setup, and sends the user's choice to the next
 * setup screen. A background ScanPoller scans, queues a request through NpaCommand and arms a 20 s
 * timer. Either that timer or a channel-33 reply seen by WifiListener posts message 2 to
 * FragmentHandler, which rebuilds the static lists from scanResults on the main thread and then
 * either jumps to a saved network or fills the ListView. The static lists are written to AppState
 * in onDestroy and read back in onCreateView, so a recreated fragment can show the last list
 * without rescanning. onCreateView must run first, because it sets wifi, activity, the views and
 * the handler that the later steps use.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.npa.ControlPath;
import eu.dradelio.mfp1.npa.NpaCommand;
import eu.dradelio.mfp1.npa.WifiNetwork;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;
import eu.dradelio.mfp1.ui.components.SsidAdapter;
import eu.dradelio.mfp1.ui.components.SsidItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SsidListFragment extends BaseFragment
{
	/**
	 * Created at the end of onCreateView and cleared in onDestroy. While it is null, postMessage
	 * drops messages, so replies or timeouts that arrive before the view exists or after
	 * destruction have no effect.
	 */
	private FragmentHandler fragmentHandler = null;
	private MainActivity activity = null;
	/**
	 * Shared NpaCommand instance. WifiListener is registered on it in onCreateView and removed in
	 * releaseWifi, and message 15 fetches it again if it was cleared.
	 */
	NpaCommand wifiController = null;

	private LinearLayout llSsidList;
	private LinearLayout llSsidGet;
	private LinearLayout llSsidNotFound;
	private LinearLayout llBtn;
	
	private FrameLayout frUpdate;

	ListView listView;

	private ImageView ivWirelessDirect;
	private ImageView ivManual;
	private ImageView ivWps;
	private ImageView ivUpdate;

	private TextView tvSelectNetwork;
	private TextView tvWirelessDirect;
	private TextView tvManual;
	private TextView tvWps;
	private TextView tvUpdate;
	private TextView tvBackBtn;

	DialogController errorDialogHelper = null;
	private AlertDialog errorDialog = null;
	private AlertDialog selectDialog = null;
	private AlertDialog endDialog = null;

	LayoutInflater inflater = null;
	ViewGroup container = null;

	public interface Callback
	{
	}

	public Callback callback;
	
	private final int timeoutMs = 20000;
	
	/**
	 * Loop condition of ScanPoller. Only isPaused sets it false, and releaseWifi calls isPaused,
	 * which ends the poller thread.
	 */
	private volatile boolean running = true;

	/**
	 * Request flag set on the main thread in onCreateView and onResume and read by the ScanPoller
	 * thread; volatile so the poller sees the change. The poller clears it after one scan, so each
	 * true value yields one scan round.
	 */
	private volatile boolean waitingForScan = false;
	private boolean scanDone = false;
	private boolean selectOpen = false;

	/**
	 * Armed by ScanPoller and cancelled by messages 2 and 15 and by releaseWifi, so it is touched
	 * from the poller, the timer thread and the main thread.
	 */
	private Timer timeoutTimer = null;

	/**
	 * Details of the tapped row, kept so the dialog buttons, which run later, can use them.
	 * selectedPosition lets the delete button find the same row again.
	 */
	private String selectedSsid = null;
	private int selectedSecurity = 0;
	private int selectedPosition = 0;
	private String savedSsid = null;

	float textSize = 0;

	WifiNetwork wifi;

	public SsidListFragment()
	{
		tag = "SsidListFragment3";
	}

	/**
	 * Created on the main thread in onCreateView, so handleMessage runs there and may touch views;
	 * the poller, the timer and the NpaCommand callbacks only post messages. Weak references keep
	 * a queued message from holding the activity or fragment in memory, and a message is ignored
	 * if either has been collected.
	 */
	private static class FragmentHandler extends Handler
	{
		private WeakReference<MainActivity> activityRef = null;
		private WeakReference<SsidListFragment> fragmentRef = null;

		FragmentHandler(MainActivity activity, SsidListFragment fragment)
		{
			this.activityRef = new WeakReference<>(activity);
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final MainActivity activity = activityRef.get();
			final SsidListFragment fragment = fragmentRef.get();

			if (activity != null && fragment != null)
			{
				Log2.debug("SsidListFragment3", "FragmentHandler.handleMessage() msg.what=" + msg.what);
				switch (msg.what)
				{
			// Scan outcome, posted both by the 20 s timeout and by a channel-33 reply. Cancelling
			// the timer here keeps a later timeout from running this path a second time for the
			// same scan.
			case 2:

				// Cancel timeout timer
				Timer timer = fragment.timeoutTimer;
				if (timer != null)
				{
					timer.cancel();
				}
				fragment.timeoutTimer = null;

				//on success: build internal network list
				if (fragment.buildNetworksFromScan() == true)//  SSID list copy to list for display
				{
					// If connectSavedNetwork picks a secured saved network, the list is never
					// shown and the user goes straight to SsidSetFragment.
					if (fragment.connectSavedNetwork() == true)
					{
						// Connecting to saved network
						fragment.startFragment2(SsidSetFragment.class, null);
					} else
					{
						fragment.setupListView();
						// Reads the static networkItems that buildNetworksFromScan just filled. An
						// empty list, meaning no named 2.4 GHz networks, shows the not-found
						// layout instead.
						if (networkItems != null && networkItems.size() != 0)
						{
							fragment.llSsidList.setVisibility(View.VISIBLE);
							fragment.llSsidNotFound.setVisibility(View.INVISIBLE);
							fragment.tvSelectNetwork.setText(R.string.select_router);
						} else
						{
							fragment.llSsidList.setVisibility(View.INVISIBLE);
							fragment.llSsidNotFound.setVisibility(View.VISIBLE);
							fragment.tvSelectNetwork.setText(R.string.not_found_router_title);
						}

						// In both cases the progress layout is hidden, the buttons are revealed,
						// and any WPS or connect indicator dialog still showing is closed.
						fragment.llSsidGet.setVisibility(View.INVISIBLE);
						fragment.llBtn.setVisibility(View.VISIBLE);

						if (fragment.wpsTask != null)
						{
							fragment.wpsTask.dismissDialog();
						}

						if (fragment.connectTask != null)
						{
							fragment.connectTask.dismissDialog();
						}
					}

				}
				break;

			case 3:

				// Helper state 0 closes an open error dialog. Any other state closes it if it is
				// open and shows a fresh one, so the content matches the current state.
				if (fragment.errorDialogHelper != null && fragment.errorDialogHelper.getState() == 0)
				{
					if (fragment.errorDialog != null)
					{
						fragment.errorDialogHelper.dismissDialog();
						fragment.errorDialog = null;
					}
				} else
				{
					if (fragment.errorDialogHelper != null)
					{
						if (fragment.errorDialog != null)
						{
							// refresh dialog if already opened.
							fragment.errorDialogHelper.dismissDialog();
							fragment.errorDialog = null;
						}
						fragment.showErrorDialog();
					}
				}
				break;

			case 5:
				// Resets the shared selected index to 0 and closes the error dialog.
				AppState.setSelectedIndex(0);
				if (fragment.errorDialogHelper != null)
				{
					fragment.errorDialogHelper.dismissDialog();
					fragment.errorDialog = null;
				}
				break;

			case 12: // message from Wps (PBC)

				if (fragment.wpsTask != null)
				{
					fragment.wpsTask.dismissDialog();
				}

				if (fragment.connectTask != null)
				{
					fragment.connectTask.dismissDialog();
				}

				// Closing the WPS and connect dialogs first leaves neither one open over
				// WifiButtonFragment.
				fragment.startFragment2(WifiButtonFragment.class, null);
				break;

			case 13: // message from Scan

				if (fragment.scanTask != null)
				{
					fragment.scanTask.dismiss();
				}
				break;

			case 15: // from EasySetup, notify cancel
				// Cancel timeout timer

				timer = fragment.timeoutTimer;
				if (timer != null)
				{
					timer.cancel();
				}
				fragment.timeoutTimer = null;

				// Sets the column limit to 5 before sending the two subscription commands and
				// opening the dialog that ends the activity.
				AppState.setColumnLimit(5);
				if (fragment.wifiController == null)
				{
					fragment.wifiController = NpaCommand.getInstance();
				}
				// Clearing the queue first drops any pending requests, such as the poller's scan
				// request, so only these subscriptions go out.
				fragment.wifiController.clearCommandQueue();

				fragment.wifiController.queueSubscriptionCommand(45, 5, fragment.getErrorMessage());
				fragment.wifiController.queueSubscriptionCommand(144, 8, fragment.getErrorMessage());

				fragment.showEasySetupCancelDialog();
				break;
			default:
				break;
				}
			}

			return;
		}
	};

	/**
	 * Static lists shared by all instances. ssids, securityNames, securityTypes and connectedFlags
	 * are parallel, so one index describes one network. networkItems holds the rows the adapter
	 * shows, and scanResults is the last raw scan written by the poller thread.
	 */
	static public ArrayList<String> ssids = null;
	static public ArrayList<String> securityNames = null;
	static public ArrayList<Integer> securityTypes = null;
	static public ArrayList<Integer> connectedFlags = null;
	static public List<ScanResult> scanResults = null;
	static public List<SsidItem> networkItems = null;
	static public ArrayList<String> savedSsids = null;

	/**
	 * Hands a message to the main-thread handler. With no handler (before onCreateView finishes or
	 * after onDestroy) the message is dropped without notice.
	 */
	private boolean postMessage(Message msg)
	{
		if (fragmentHandler != null)
		{
			fragmentHandler.sendMessage(msg);
		}

		return false;
	}

	SsidListSearchFragment wpsTask = null;
	/**
	 * Only a result code of 0 from the WPS search triggers message 12; other codes are ignored.
	 */
	SsidListSearchFragment.SearchListener wpsListener = new SsidListSearchFragment.SearchListener()
	{
		@Override
		public void onResult(int resultCode)
		{
			Message msg = Message.obtain();
			if (resultCode == 0)
			{
				msg.what = 12;//case 12: // message from Wps (PBC)
				postMessage(msg);
			}
			return;
		}

	};

	SsidListSearchIndicator connectTask = null;

	ImageDialog scanTask = null;

	/**
	 * Any selection from the scan image dialog posts message 13, which only dismisses that dialog
	 * on the main thread.
	 */
	ImageDialog.Callback scanListener = new ImageDialog.Callback()
	{
		@Override
		public void onSelect(int resultCode)
		{
			Message msg = Message.obtain();
			msg.what = 13;//case 13: // message from Scan
			postMessage(msg);

			return;
		}

	};

	/**
	 * Closes the dialogs this fragment may have open. It is called from onPause and onDestroy so
	 * that no dialog stays up once the screen is left; the dialog objects stay referenced until
	 * releaseWifi.
	 */
	private void stopTasks()
	{
		if (errorDialogHelper != null)
		{
			errorDialogHelper.dismissDialog();
		}

		if (errorDialog != null)
		{
			errorDialog.dismiss();
			errorDialog = null;
		}

		if (endDialog != null)
		{
			endDialog.dismiss();
			endDialog = null;
		}

		if (wpsTask != null)
		{
			wpsTask.dismissDialog();
		}
		if (scanTask != null)
		{
			scanTask.dismiss();
		}

		if (connectTask != null)
		{
			connectTask.dismissDialog();
		}
	}

	/**
	 * Undoes the registrations made in onCreateView. It unhooks WifiListener so NpaCommand stops
	 * calling into this fragment, detaches the error dialog listener, cancels a pending timeout,
	 * and stops the poller loop before dropping the thread reference.
	 */
	private void releaseWifi()
	{
		if (wifiController != null)
		{
			wifiController.removeCallback(wifiListener);
			wifiController = null;
		}

		if (errorDialogHelper != null)
		{
			errorDialogHelper.setListener(null);
			errorDialogHelper = null;
		}

		if (timeoutTimer != null)
		{
			timeoutTimer.cancel();
			timeoutTimer = null;
		}

		wpsTask = null;
		scanTask = null;
		connectTask = null;

		if (scanThread != null)
		{
			// isPaused only clears running, so the thread ends at its next loop check and is not
			// joined.
			isPaused();
		}

		scanThread = null;
	}

	/**
	 * Rebuilds the static lists from scanResults, keeping only 2.4 GHz results that have a
	 * non-empty SSID, and puts the currently connected network first. It returns false when no
	 * scan has arrived yet, leaving the new lists empty.
	 */
	private boolean buildNetworksFromScan()
	{
		// Formatting for Ssid list display
		ssids = new ArrayList<>();
		securityNames = new ArrayList<>();
		securityTypes = new ArrayList<>();
		connectedFlags = new ArrayList<>();

		networkItems = new ArrayList<>();

		// List connected SSID at first
		String connectedSsid = wifi.getConnectedSsid();
		// Quotes are stripped from the connected SSID and from each scanned SSID before comparing,
		// so a quoted Home matches Home.
		connectedSsid = connectedSsid.replace("\"", "");

		if (scanResults != null)
		{
			Log2.debug("SsidListFragment3", "ssid_scan_result size = " + scanResults.size());

			String ssid;

			for (int i = 0; i < scanResults.size(); i++)
			{
				ssid = scanResults.get(i).SSID;
				ssid = ssid.replace("\"", "");
				int frequency = scanResults.get(i).frequency;
				// 2412 and 2472 MHz are the centre frequencies of 2.4 GHz channels 1 and 13, so 5
				// GHz results fall outside this range and are never listed.
				if (2412 <= frequency && frequency <= 2472)
				{
					boolean ok = ssid.equals("") ? false : true;

					if (ok && ssid.equals(connectedSsid))
					{
						Resources res = activity.getResources();

						// Indexed by the value from parseSecurity (0 open, 1 WEP, 2 WPA, 4 WPA2).
						// Index 3 has no name.
						String[] modes = { res.getString(R.string.security_open),
								res.getString(R.string.security_wep), res.getString(R.string.security_wpa), "",
								res.getString(R.string.security_wpa2) };

						String splitCapabilities = scanResults.get(i).capabilities;
						splitCapabilities = splitCapabilities.replace("]", "\"");
						splitCapabilities = splitCapabilities.replace("[", "");
						// Turns [WPA2-PSK-CCMP][ESS] into WPA2-PSK-CCMP"ESS" and then splits it
						// into {WPA2-PSK-CCMP, ESS}; limit 0 drops the trailing empty piece.
						String[] capabilities = splitCapabilities.split("\"", 0);

						int security = wifi.parseSecurity(capabilities);// 0,1,2,4
						ssids.add(ssid);
						connectedFlags.add(1);
						securityNames.add(modes[security]);
						securityTypes.add(security);

						SsidItem item = new SsidItem();

						item.setSsid(ssid);
						item.setSecurity(security);
						item.setStatus(res.getString(R.string.network_connecte));
						item.setTextSize(0.0f);
						// Row height is 8 percent of getRotation(), for example 1000 gives 80.
						item.setRowHeight(getRotation() * 8 / 100);

						networkItems.add(item);

						// Only the first matching result is used, so the connected network appears
						// once even if several access points broadcast it.
						break;
					}
				}
			}

			// The second pass adds the other networks in scan order. The connected SSID is skipped
			// because the first pass already placed it, and an SSID seen on several access points
			// is added once per result.
			int arraySize = scanResults.size();
			for (int i = 0; i < arraySize; i++)
			{
				ssid = scanResults.get(i).SSID;
				ssid = ssid.replace("\"", "");
				int frequency = scanResults.get(i).frequency;
				Log2.debug("SsidListFragment3",	"SSID[" + i + "]:frequency = " + scanResults.get(i).frequency);

				if (2412 <= frequency && frequency <= 2472)
				{
					boolean ok = true;
					ok = ssid.equals("") ? false : true;
					if (ssid.equals(connectedSsid))
					{
						ok = false;
					}

					if (ok)
					{
						Resources res = activity.getResources();
						String prompt = "";

						String[] modes = { res.getString(R.string.security_open),
								res.getString(R.string.security_wep), res.getString(R.string.security_wpa), "",
								res.getString(R.string.security_wpa2) };

						String splitCapabilities = scanResults.get(i).capabilities;
						splitCapabilities = splitCapabilities.replace("]", "\"");
						splitCapabilities = splitCapabilities.replace("[", "");
						String[] capabilities = splitCapabilities.split("\"", 0);

						int security = wifi.parseSecurity(capabilities);
						ssids.add(ssid);
						connectedFlags.add(0);
						securityNames.add(modes[security]);
						securityTypes.add(security);

						SsidItem item = new SsidItem();

						item.setSsid(ssid);
						item.setSecurity(security);
						prompt = ssid.equals(connectedSsid) ? "Connected" : "";
						item.setStatus(prompt);
						item.setTextSize(0.0f);
						item.setRowHeight(getRotation() * 8 / 100);

						networkItems.add(item);
					}
				}
			}

			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Decides whether to skip the list. When AppState's subtitle names a network other than the
	 * one now connected, and the scan shows that network on 2.4 GHz with security, its SSID and
	 * security are stored as the pending choice and true sends the handler to SsidSetFragment. An
	 * open match, no match or a null subtitle returns false, and the list is shown. It is called
	 * only after buildNetworksFromScan returned true, so scanResults is not null here.
	 */
	private boolean connectSavedNetwork()
	{
		String ssid = AppState.getSubtitle();//connect network ssid
		String connectedSsid = wifi.getConnectedSsid();
		connectedSsid = connectedSsid.replace("\"", "");
		if (ssid != null && ssid.equals(connectedSsid) == false)
		{
			for (int i = 0; i < scanResults.size(); i++)
			{
				int frequency = scanResults.get(i).frequency;
				String itemSsid = scanResults.get(i).SSID;
				itemSsid = itemSsid.replace("\"", "");

				if (2412 <= frequency && frequency <= 2472)
				{
					boolean ok = true;
					ok = itemSsid.equals("") ? false : true;

					int security = 0;
					if (ok && ssid.equals(itemSsid))
					{
						String splitCapabilities = scanResults.get(i).capabilities;
						splitCapabilities = splitCapabilities.replace("]", "\"");
						splitCapabilities = splitCapabilities.replace("[", "");
						String[] capabilities = splitCapabilities.split("\"", 0);

						security = wifi.parseSecurity(capabilities);

						if (security == 0)
						{
							break; // continue to list display
						} else
						{
							AppState.setTitle(ssid);
							// Clearing the subtitle uses it up, so a later scan result does not
							// redirect again.
							AppState.setSubtitle(null);

							AppState.setLastError(ssid, security);

							return true; // change fragment
						}

					}
				}
			}
		}

		return false;
	}

	/**
	 * Shows a cancel notice that cannot be dismissed by back or an outside tap, and only one at a
	 * time. Its OK button finishes the activity after 500 ms. The message text depends on whether
	 * the selected printer reports itself available.
	 */
	private void showEasySetupCancelDialog()
	{
		Log2.debug("SsidListFragment3", "showEasySetupCancelEndDialog() called.");

		if (endDialog == null)
		{
			if (rootView == null)
			{
				// Inflated here when rootView is still null, so the layout_about_root lookup below
				// has a view to search.
				rootView = inflater.inflate(R.layout.fragment_ssidlist3, container, false);
			}

			ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.layout_about_root);

			View v = inflater.inflate(R.layout.custom_alert, vg);	
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView text = (TextView) v.findViewById(R.id.message);

			// The title font is 1.25 times the message size, so a 40 px message gives a 50 px
			// title.
			float fontPixel = (float) (text.getTextSize() * 1.25);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontPixel);
			title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			title.setText(R.string.easy_setup_cancel_title);

			text.setGravity(Gravity.LEFT);

			MainActivity.Printer printer = MainActivity.getPrinter(MainActivity.getSelectedPrinterIndex());
			if (printer != null && !printer.isAvailable())
			{
				// no LCD
				text.setText(R.string.easy_setup_cancel_msg_no_lcd);
			}
			else
			{
				text.setText(R.string.easy_setup_cancel_msg);
			}

			endDialog = new AlertDialog.Builder(activity).setView(v).setCancelable(false).setPositiveButton(activity.getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					endDialog = null;

					// delay before finishing
					new Handler().postDelayed(new Runnable() {
						public void run() {
							activity.finish();
						}
					}, 500);//500ms
				}

			}).show();
		}
		else
		{
			Log2.debug("SsidListFragment3", "This dialog is already displayed.");
		}
	}

	/**
	 * Builds the error dialog from fragment_error and lets errorDialogHelper fill the view and
	 * show it. It does nothing while one is already set, which is why message 3 clears errorDialog
	 * first when it wants a refresh.
	 */
	private void showErrorDialog()
	{
		Log2.debug("SsidListFragment3", "showErrorFragmentDialog() called.");

		// Show error dialog.
		if (errorDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			View v = inflater.inflate(R.layout.fragment_error, container, false);
			v = errorDialogHelper.bindViews(v);

			builder.setView(v);
			errorDialog = builder.create();
			errorDialogHelper.showDialog(errorDialog);
		} else
		{
			Log2.debug("SsidListFragment3", "This dialog is already displayed.");
		}
	}

	/**
	 * Wires the singletons, views and listeners, reloads the lists stored by onDestroy, and
	 * chooses between scanning, showing saved networks or showing the last list. The handler is
	 * created last, so anything posted before that point is dropped by postMessage.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log2.debug("SsidListFragment3", "onCreateView called.");

		System.gc();
		rootView = inflater.inflate(R.layout.fragment_ssidlist3, container, false);

		activity = this.getMainActivity();

		wifi = WifiNetwork.getInstance(activity);

		wifiController = NpaCommand.getInstance();
		wifiController.addCallback(wifiListener);

		AppState.setPrintJob(null, 0, null);

		listView = (ListView) rootView.findViewById(R.id.lv_ssidlist);

		tvSelectNetwork = (TextView) rootView.findViewById(R.id.tv_select_network);
		tvWirelessDirect = (TextView) rootView.findViewById(R.id.tv_wirelss_direct);
		TextView tvNetworkAndPassword = (TextView) rootView.findViewById(R.id.tv_network_and_password);
		ivWirelessDirect = (ImageView) rootView.findViewById(R.id.iv_wirelss_direct);
		frUpdate = (FrameLayout) rootView.findViewById(R.id.fr_update);

		TextView tvNotFound = (TextView) rootView.findViewById(R.id.tv_ssid_not_found);
		
		// Offline and online modes differ in heading text, in whether the progress area and update
		// button appear, and in what is stored as the subtitle that connectSavedNetwork later
		// reads.
		if (AppState.isOffline())
		{
			tvNetworkAndPassword.setText(R.string.net_and_pass);

			LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.ll_easysetup_progress);
			ll.setVisibility(View.GONE);

			tvWirelessDirect.setVisibility(View.INVISIBLE);
			ivWirelessDirect.setVisibility(View.INVISIBLE);

			frUpdate.setVisibility(View.GONE);

			tvNotFound.setText(R.string.not_found_router);
			String ssidName = wifi.getConnectedSsid();

			// With page count 2 the subtitle is cleared, so connectSavedNetwork cannot redirect;
			// otherwise the subtitle records the connected SSID without quotes.
			if (this.getPageCount() == 2)
			{
				AppState.setSubtitle(null);
			} else
			{
				if (ssidName != null)
				{
					ssidName = ssidName.replace("\"", "");
					AppState.setSubtitle(ssidName);
				}
			}
		} else
		{
			AppState.setColumnLimit(0);//easy setup
			tvNetworkAndPassword.setText(R.string.easysetup);

			tvWirelessDirect.setVisibility(View.INVISIBLE);
			ivWirelessDirect.setVisibility(View.INVISIBLE);

			tvNotFound.setText(R.string.easysetup_not_found_router);
		}

		// Sizes derive from the heading's own size: 48 px gives scale 60 and textSize 36, and both
		// are then multiplied by getScale().
		float scale = tvNetworkAndPassword.getTextSize() + 12;
		textSize = scale * 3.0f / 5;
		tvNetworkAndPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * getScale());
		tvSelectNetwork.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
		tvSelectNetwork.setText(R.string.search_router);

		tvNotFound.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
		tvWirelessDirect.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
		AppUtils.applyRoundBorderOnLayout(tvWirelessDirect, getResources().getColor(R.color.brand_trade));

		tvManual = (TextView) rootView.findViewById(R.id.tv_manual);		
		tvWps = (TextView) rootView.findViewById(R.id.tv_wps);
		tvUpdate = (TextView) rootView.findViewById(R.id.tv_update);
		AppUtils.applyRoundBorderOnLayout(tvManual, getResources().getColor(R.color.brand_trade));
		AppUtils.applyRoundBorderOnLayout(tvWps, getResources().getColor(R.color.brand_trade));
		AppUtils.applyRoundBorderOnLayout(tvUpdate, getResources().getColor(R.color.brand_trade));

		tvManual.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
		tvWps.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
		tvUpdate.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());

		ivManual = (ImageView) rootView.findViewById(R.id.iv_manual);
		ivWps = (ImageView) rootView.findViewById(R.id.iv_wps);
		ivUpdate = (ImageView) rootView.findViewById(R.id.iv_update);

		// reload the lists saved in onDestroy
		securityNames = AppState.getFavoriteFiles();
		ssids = AppState.getRecentFiles();
		securityTypes = AppState.getPageNumbers();
		connectedFlags = AppState.getPageOffsets();
		networkItems = AppState.getEntries();
		savedSsids = AppState.getPaperNames();
		savedSsid = AppState.getSubtitle();//connect network ssid

		// The listeners are attached again here so that results from these dialog helpers reach
		// this fragment.
		scanTask = ImageDialog.getInstance();
		scanTask.setListener(scanListener);

		wpsTask = SsidListSearchFragment.getInstance();
		wpsTask.setListener(wpsListener);

		connectTask = SsidListSearchIndicator.getInstance();

		llSsidList = (LinearLayout) rootView.findViewById(R.id.ll_ssid_list);
		llSsidGet = (LinearLayout) rootView.findViewById(R.id.ll_ssid_get);
		llSsidNotFound = (LinearLayout) rootView.findViewById(R.id.ll_ssid_not_found);
		llBtn = (LinearLayout) rootView.findViewById(R.id.ll_btn);

		TextView tvProgressText1 = (TextView) rootView.findViewById(R.id.progress_text1);
		TextView tvProgressText2 = (TextView) rootView.findViewById(R.id.progress_text2);
		TextView tvProgressText3 = (TextView) rootView.findViewById(R.id.progress_text3);
		tvProgressText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
		tvProgressText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
		tvProgressText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * getScale());
		ivWirelessDirect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AppState.setColumnLimit(1);

				if (!AppState.isOffline()) {
					startFragment2(PrivacyPolicyFragment.class, null);
				} else {
					startFragment2(WifiButtonFragment.class, null);
				}
			}
		});

		this.inflater = inflater;
		this.container = container;

		// Check current wireless status and set UI elements.
		if (AppState.isEnabled())
		{
			// Wait to scan networks
			if(savedSsids == null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				// Set before the thread starts, so the poller's first loop performs a scan.
				waitingForScan = true;

				// The poller keeps running after this scan and scans again whenever waitingForScan
				// is set, until isPaused clears running.
				scanThread = new Thread(new ScanPoller());
				scanThread.start();

				llSsidGet.setVisibility(View.VISIBLE);
				llSsidList.setVisibility(View.INVISIBLE);
				llSsidNotFound.setVisibility(View.INVISIBLE);
				llBtn.setVisibility(View.INVISIBLE);			
			}
			else //savedSsids != null
			{
				// When AppState already holds a saved list, no scan is run; the rows come from
				// stored SSIDs and passwords.
				loadSavedNetworks();
				setupListView();
			}
		}
		else
		{
			// When disabled, the list reloaded from AppState is shown as it is, or the not-found
			// layout is shown if it is empty.
			if (networkItems != null && networkItems.size() != 0)
			{
				llSsidList.setVisibility(View.VISIBLE);
				llSsidNotFound.setVisibility(View.INVISIBLE);
				tvSelectNetwork.setText(R.string.select_router);
			} else
			{
				llSsidList.setVisibility(View.INVISIBLE);
				llSsidNotFound.setVisibility(View.VISIBLE);
				tvSelectNetwork.setText(R.string.not_found_router_title);
			}

			llSsidGet.setVisibility(View.INVISIBLE);
			setupListView();
		}


		String ssid = wifi.getConnectedSsid().replace("\"", "");

		tvUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppState.setColumnLimit(1);

				if (!AppState.isOffline()) {
					startFragment2(PrivacyPolicyFragment.class, null);
				} else {
					startFragment2(WifiButtonFragment.class, null);
				}
			}
		});

		// Manual setup
		ivManual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment2(SsidOtherFragment.class, null);
			}
		});


		// WPS
		ivWps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment2(WpsFragment.class, null);
			}
		});

		tvBackBtn = (TextView) rootView.findViewById(R.id.tv_backbtn);
		tvBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				navigateWithBundle(null);
			}
		});

		// Online, the back button is hidden, and the key listener below then consumes the back key
		// without navigating.
		if (!AppState.isOffline())
		{
			tvBackBtn.setVisibility(View.INVISIBLE);
		}

		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();

		rootView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// back key
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
				{
					// Back presses are consumed either way, so the system back key never leaves
					// this screen; they navigate only when the on-screen back button is visible.
					if (tvBackBtn.getVisibility() == View.VISIBLE)
					{
						navigateWithBundle(null);
					}
					return true;
				}
				return false;
			}
		});

		fragmentHandler = new FragmentHandler(activity, SsidListFragment.this);

		return rootView;
	}

	/**
	 * Static, so it outlives the instance; releaseWifi stops its loop and clears it.
	 */
	public static Thread scanThread = null;

	/**
	 * Runs on its own thread and checks waitingForScan in a loop without sleeping. Each true value
	 * produces one scan, one 0x39 request and a fresh 20 s timeout, and the results land in the
	 * static scanResults for message 2 to read.
	 */
	class ScanPoller implements Runnable
	{
		@Override
		public void run()
		{
			while ( running )
			{
				if (waitingForScan)
				{
					scanResults = wifi.scanNetworks();

					if (wifiController != null)
					{
						wifiController.queueCommand(0x39, getErrorMessage());
					}

					// Each round replaces timeoutTimer, cancelling a timer that may still be
					// armed.
					Timer previousTimer = timeoutTimer;
					if (previousTimer != null)
					{
						previousTimer.cancel();
					}
					timeoutTimer = new Timer();
					timeoutTimer.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							Log2.warning("SsidListFragment3", "Receive timeout: Cannot get connected SSID of printer.");
							// Clears itself before posting, so message 2 finds no timer to cancel.
							timeoutTimer = null;
							Message msg = Message.obtain();
							msg.what = 2; // message for SSID List: case 2:
							postMessage(msg);
						}
					}, 20000);//timeout

					// Cleared last so the request is served once; setting it again, as onResume
					// does, starts another round.
					waitingForScan = false;
				}
			}
		}
	}

	/**
	 * Replaces the adapter with one over the current static networkItems, so call it after those
	 * rows are rebuilt. The click handler reads the connected SSID again on each tap.
	 */
	public void setupListView()
	{
		SsidAdapter adapter = new SsidAdapter(activity, 0, networkItems);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String ssid = wifi.getConnectedSsid();
				ssid = ssid.replace("\"", "");

				// A tap while the select dialog is showing is ignored, so only one choice dialog
				// is open at a time.
				if (selectDialog == null || selectDialog.isShowing() == false)
				{
					SsidItem item = (SsidItem) listView.getItemAtPosition(position);
					selectedPosition = position;
					selectedSsid = item.getSsid();
					selectedSecurity = item.getSecurity();

					// from connected
					if (selectedSsid.equals(ssid))
					{
						AppState.setColumnLimit(1);

						if (!AppState.isOffline()) {
							startFragment2(PrivacyPolicyFragment.class, null);
						} else {
							startFragment2(WifiButtonFragment.class, null);
						}
					} else
					{
						// from open
						if (selectedSecurity == 0)
						{
							if (rootView == null) {
								rootView = inflater.inflate(R.layout.fragment_ssidlist3, container, false);
							}
							ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.layout_about_root);

							View v = inflater.inflate(R.layout.custom_alert, vg);

							TextView text = (TextView) v.findViewById(R.id.message);
							text.setText(R.string.select_confirm);

							selectDialog = new AlertDialog.Builder(activity)
									.setView(v)
									.setNegativeButton(activity.getResources().getText(R.string.cancel), null)
									.setPositiveButton(activity.getResources().getText(R.string.ok), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{
											// Stores the choice before moving on; online it is
											// also set as the print job with an empty password.
											AppState.setLastError(selectedSsid, selectedSecurity);

											if (!AppState.isOffline()) {
												AppState.setPrintJob(selectedSsid, selectedSecurity, "");
												startFragment2(PrivacyPolicyFragment.class, null);
											} else {
												startFragment2(SsidSetFragment.class, null);
											}
										}
									}).show();
						} else
						{
							// A stored password, as set by loadSavedNetworks, offers connect or
							// forget. Without one, the choice goes straight to SsidSetFragment.
							if (!item.getPassword().equals(""))
							{
								selectDialog = new AlertDialog.Builder(activity)
										.setTitle("SSID")
										.setMessage(selectedSsid)
										.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												AppState.setLastError(selectedSsid, selectedSecurity);
												startFragment2(SsidSetFragment.class, null);
											}
										})
										.setNeutralButton("Setting\nDelete", new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														// Forgets the stored password, which is what offered this choice.
														int saved = AppState.getAlertTitles().indexOf(selectedSsid);
														// Titles and messages are parallel lists, so the
														// same index is removed from both. An absent SSID
														// gives -1 and leaves both lists untouched.
														if (saved >= 0)
														{
															AppState.getAlertTitles().remove(saved);
															AppState.getAlertMessages().remove(saved);
														}
														((SsidItem) listView.getItemAtPosition(selectedPosition)).setPassword("");
													}
												})
										.setNegativeButton("Cancel", null)
										.show();
							}
							else
							{
								AppState.setLastError(selectedSsid, selectedSecurity);
								startFragment2(SsidSetFragment.class, null);
							}
						}
					}
				}
			}
		});
	}


	/**
	 * Builds networkItems from the saved SSID and type lists in three passes. The connected
	 * network comes first with status Connected, then networks with a stored password marked
	 * Saved, then the rest with no status. Entries are removed from the lists it got from AppState
	 * as they are placed, and the other static lists are left as loaded. Example: saved A, B, C,
	 * with B connected and a password stored for C, gives rows B, C, A.
	 */
	public void loadSavedNetworks()
	{
		ArrayList<String> savedSsids = AppState.getPaperNames();
		ArrayList<Integer> savedTypes = AppState.getPaperSizes();
		ArrayList<String> OldSsids = AppState.getAlertTitles();
		ArrayList<String> OldPasswords = AppState.getAlertMessages();
		AppState.getSubtitle();

		String ssid = wifi.getConnectedSsid();
		ssid = ssid.replace("\"", "");

		networkItems = new ArrayList<>();
		// Build new lists with Connected SSID at first
		for (int i = 0; i < savedSsids.size(); i++)
		{
			if (savedSsids.get(i).equals(ssid))
			{
				SsidItem item = new SsidItem();
				item.setSsid(savedSsids.get(i));
				item.setSecurity(savedTypes.get(i));
				item.setStatus("Connected");

				// The password is found by matching the SSID in the stored title list; the first
				// match wins.
				for (int t = 0; t < OldSsids.size(); t++)
				{
					if (savedSsids.get(i).equals(OldSsids.get(t)))
					{
						item.setPassword(OldPasswords.get(t));
						break;
					}
				}

				item.setTextSize(0.0f);
				item.setRowHeight(getRotation() * 8 / 100);

				networkItems.add(item);

				savedSsids.remove(i);
				savedTypes.remove(i);
			}
		}

		// Build new lists without Connected SSID.
		for (int i = 0; i < savedSsids.size(); i++)
		{
			if (savedSsids.get(i).equals(ssid))
			{
				continue;
			}

			SsidItem item = new SsidItem();

			if (OldSsids != null)
			{
				for (int t = 0; t < OldSsids.size(); t++)
				{
					if (savedSsids.get(i).equals(OldSsids.get(t)))
					{
						item.setSsid(savedSsids.get(i));
						item.setSecurity(savedTypes.get(i));
						item.setStatus("Saved");
						item.setPassword(OldPasswords.get(t));
						item.setTextSize(0.0f);
						item.setRowHeight(getRotation() * 8 / 100);

						networkItems.add(item);

						savedSsids.remove(i);
						savedTypes.remove(i);
						// the next entry has moved to index i
						i--;
						break;
					}
				}
			}
		}

		// Whatever remains here had no stored password, so it gets an empty status and password.
		for (int i = 0; i < savedSsids.size(); i++)
		{
			SsidItem item = new SsidItem();
			item.setSsid(savedSsids.get(i));
			item.setSecurity(savedTypes.get(i));
			item.setStatus("");
			item.setPassword("");
			item.setTextSize(0.0f);
			item.setRowHeight(getRotation() * 8 / 100);

			networkItems.add(item);
		}
	}

	/**
	 * Opens a fragment, and if startFragment reports failure, remembers the class so that onResume
	 * can open it later in online mode.
	 */
	void startFragment2(Class<? extends BaseFragment> fragmentClass, Bundle bundle)
	{
		boolean result = startFragment(fragmentClass, bundle);
		if (!result)
		{
			pendingFragment = fragmentClass;
		}
	}

	/**
	 * Clears running, which ends the ScanPoller loop; nothing else changes.
	 */
	public void isPaused()
	{
		running = false;
	}

	/**
	 * Fragment whose start failed; onResume retries it and then clears it.
	 */
	Class<? extends BaseFragment> pendingFragment = null;
	View rootView = null;

	@Override
	public void onResume()
	{
		super.onResume();
		Log2.debug("SsidListFragment3", "onResume called.");

		if (getMainActivity() != null)
		{
			activity = getMainActivity();
		}
		
		// In online mode the activity flag is set false and cancelled true while this screen is
		// visible; onDestroy reverses both.
		if (!AppState.isOffline()) {
			setActivityFlag(false);
			AppState.setCancelled(true);

			if (pendingFragment != null) {
				startFragment2(pendingFragment, null);
				pendingFragment = null;
			}

			// Scans again only when the last scan came back empty and no scan is pending. A null
			// scanResults, meaning no scan yet, does not trigger one, and the poller must still be
			// running for the request to be served.
			if (AppState.isEnabled() && waitingForScan != true && (scanResults != null && scanResults.size() == 0)) {
				waitingForScan = true;
				llSsidGet.setVisibility(View.VISIBLE);
				llSsidList.setVisibility(View.INVISIBLE);
				llSsidNotFound.setVisibility(View.INVISIBLE);
				llBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log2.debug("SsidListFragment3", "onPause called.");
		// Dialogs are closed on pause so none stays attached while the fragment is not visible.
		stopTasks();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log2.debug("SsidListFragment3", "onDestroy called.");

		if (!AppState.isOffline()) {
			setActivityFlag(true);
			AppState.setCancelled(false);
		}
		// Cleared first, so messages from the poller, the timer or NpaCommand that arrive during
		// teardown are dropped.
		fragmentHandler = null;

		stopTasks();
		releaseWifi();
		// The lists saved here are what onCreateView reads back.
		AppState.setFavoriteFiles(securityNames);
		AppState.setRecentFiles(ssids);
		AppState.setPageNumbers(securityTypes);
		AppState.setPageOffsets(connectedFlags);

		AppState.setEntries(networkItems);

		System.gc();
	}

	WifiListener wifiListener = new WifiListener();
	/**
	 * Bridges NpaCommand callbacks to the main-thread handler; it only posts messages and never
	 * touches views itself.
	 */
	class WifiListener implements NpaCommand.NpaCallback
	{
		@Override
		public void onResponse(int channel, String[] replies, int[] responseCodes, boolean[] responseBits)
		{
			switch (channel)
			{
			case 33: // Received SSIDs.

				Log2.debug("SsidListFragment3", "SSID_LIST_UPDATE");

				Message msg = Message.obtain();
				msg.what = 2;// message for SSID List: case 2:
				postMessage(msg);

				break;

			default:
				break;
			}
		}

		@Override
		public void onEvent(String path, String value)
		{
			// ControlPath maps each event path to an id. Id 8 starts the cancel flow of message
			// 15, and other ids are ignored.
			int key = ControlPath.pathToId(path);

			Message msg = Message.obtain();
			switch (key)
			{
			case 8:
				msg.what = 15;// message for EasySetup cancel: case 15:
				postMessage(msg);
				break;

			default:
				break;
			}
		}
	}
}
