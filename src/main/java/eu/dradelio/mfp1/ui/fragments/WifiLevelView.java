/*
 * Draws a signal-strength meter of eight bars, using one shared instance that wraps an inflated
 * layout. Callers get the instance, store a speed with setWifiSpeed, then call bind with a view
 * that holds the expected ids. bind looks up the title, three labels and three rows of eight bars.
 * refresh then scales the text by the app zoom and lights first-row bars according to the stored
 * speed. Click handlers forward to a single Listener, and one stored reference lets an AlertDialog
 * be shown and later dismissed.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import logging.Logger;
import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.ui.components.AppState;

public class WifiLevelView {
	/**
	 * Shared instance, created lazily by getInstance; once it is set, every later call returns it,
	 * so any context passed afterwards is ignored.
	 */
	static WifiLevelView instance;
	public static WifiLevelView getInstance() {
		return getInstance(null);
	}
	/**
	 * Builds the instance on the first call only; getInstance() passes null, so the first caller
	 * decides whether the context field is set at all.
	 */
	public static WifiLevelView getInstance(Context context) {
		if ( instance == null ) { instance = new WifiLevelView(context); }
		return instance;
	}
	final String tag = "WifiLevelFragment";
	private Context context = null;
	AlertDialog dialog = null;
	
	private TextView titleText = null;
	private TextView level1Label = null;
	private TextView level2Label = null;
	private TextView level3Label = null;
	/**
	 * First-row bars, numbered from the lowest; setBarLevel paints bars 1..N with the lit colour
	 * and the rest with the unlit one.
	 */
	private ImageView display1Bar1 = null;
	private ImageView display1Bar2 = null;
	private ImageView display1Bar3 = null;
	private ImageView display1Bar4 = null;
	private ImageView display1Bar5 = null;
	private ImageView display1Bar6 = null;
	private ImageView display1Bar7 = null;
	private ImageView display1Bar8 = null;
	/**
	 * setBarLevel paints only the first row, so these second- and third-row bars keep whatever
	 * background the layout gives them.
	 */
	private ImageView display2Bar1 = null;
	private ImageView display2Bar2 = null;
	private ImageView display2Bar3 = null;
	private ImageView display2Bar4 = null;
	private ImageView display2Bar5 = null;
	private ImageView display2Bar6 = null;
	private ImageView display2Bar7 = null;
	private ImageView display2Bar8 = null;
	private ImageView display3Bar1 = null;
	private ImageView display3Bar2 = null;
	private ImageView display3Bar3 = null;
	private ImageView display3Bar4 = null;
	private ImageView display3Bar5 = null;
	private ImageView display3Bar6 = null;
	private ImageView display3Bar7 = null;
	private ImageView display3Bar8 = null;
	
	private boolean pending = false;
	/**
	 * Dialog opened through showDialog; dismissDialog closes and clears it.
	 */
	private AlertDialog activeDialog = null;
	
	/**
	 * Raw speed from setWifiSpeed, not a bar count; refresh converts it with speedToLevel.
	 */
	private int wifiSpeed = 0;
	/**
	 * Title view whose size was last sampled, paired with baseTitleSize so that zoom is applied to
	 * the unscaled size.
	 */
	private TextView baseTitleView = null;
	private float baseTitleSize = 0;

	int level = 0;
	boolean ready = false;
	Thread worker = null;
	
	public interface Listener {
		void onSelect();
	}
	public Listener listener = null;
	
	/**
	 * Both click handlers do the same thing, and only when a listener is set: they call
	 * getDisplayCount, discard its result, then call notifyListener(0).
	 */
	View.OnClickListener titleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ( listener != null ) {
				getDisplayCount();
				notifyListener(0);
			}
		}
	};
	View.OnClickListener levelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ( listener != null ) {
				getDisplayCount();
				notifyListener(0);
			}
		}
	};


	/**
	 * Package-private, so instances come through getInstance; a null context leaves the field at
	 * null.
	 */
	WifiLevelView(Context context) { 
		if ( context!=null ) { this.context = context; }
		reset();
	}
	
	/**
	 * Level N lights bars 1..N of the first row and 0 clears them all. A value of 8, or any value
	 * outside 0..7 including negatives, falls to default and lights all eight. bind must have run
	 * first, otherwise the bar fields are null and the first call throws NullPointerException.
	 */
	private void setBarLevel(int level) {
		switch (level) {
		case 0:
			display1Bar1.setBackgroundResource(R.color.wifilevelnone);
			display1Bar2.setBackgroundResource(R.color.wifilevelnone);
			display1Bar3.setBackgroundResource(R.color.wifilevelnone);
			display1Bar4.setBackgroundResource(R.color.wifilevelnone);
			display1Bar5.setBackgroundResource(R.color.wifilevelnone);
			display1Bar6.setBackgroundResource(R.color.wifilevelnone);
			display1Bar7.setBackgroundResource(R.color.wifilevelnone);
			display1Bar8.setBackgroundResource(R.color.wifilevelnone);
			break;
		case 1:
			display1Bar1.setBackgroundResource(R.color.wifilevel);
			display1Bar2.setBackgroundResource(R.color.wifilevelnone);
			display1Bar3.setBackgroundResource(R.color.wifilevelnone);
			display1Bar4.setBackgroundResource(R.color.wifilevelnone);
			display1Bar5.setBackgroundResource(R.color.wifilevelnone);
			display1Bar6.setBackgroundResource(R.color.wifilevelnone);
			display1Bar7.setBackgroundResource(R.color.wifilevelnone);
			display1Bar8.setBackgroundResource(R.color.wifilevelnone);
			break;
		case 2:
			display1Bar1.setBackgroundResource(R.color.wifilevel);
			display1Bar2.setBackgroundResource(R.color.wifilevel);
			display1Bar3.setBackgroundResource(R.color.wifilevelnone);
			display1Bar4.setBackgroundResource(R.color.wifilevelnone);
			display1Bar5.setBackgroundResource(R.color.wifilevelnone);
			display1Bar6.setBackgroundResource(R.color.wifilevelnone);
			display1Bar7.setBackgroundResource(R.color.wifilevelnone);
			display1Bar8.setBackgroundResource(R.color.wifilevelnone);
			break;
		case 3:
			display1Bar1.setBackgroundResource(R.color.wifilevel);
			display1Bar2.setBackgroundResource(R.color.wifilevel);
			display1Bar3.setBackgroundResource(R.color.wifilevel);
			display1Bar4.setBackgroundResource(R.color.wifilevelnone);
			display1Bar5.setBackgroundResource(R.color.wifilevelnone);
			display1Bar6.setBackgroundResource(R.color.wifilevelnone);
			display1Bar7.setBackgroundResource(R.color.wifilevelnone);
			display1Bar8.setBackgroundResource(R.color.wifilevelnone);
			break;
		case 4:
			display1Bar1.setBackgroundResource(R.color.wifilevel);
			display1Bar2.setBackgroundResource(R.color.wifilevel);
			display1Bar3.setBackgroundResource(R.color.wifilevel);
			display1Bar4.setBackgroundResource(R.color.wifilevel);
			display1Bar5.setBackgroundResource(R.color.wifilevelnone);
			display1Bar6.setBackgroundResource(R.color.wifilevelnone);
			display1Bar7.setBackgroundResource(R.color.wifilevelnone);
			display1Bar8.setBackgroundResource(R.color.wifilevelnone);
			break;
		case 5:
			display1Bar1.setBackgroundResource(R.color.wifilevel);
			display1Bar2.setBackgroundResource(R.color.wifilevel);
			display1Bar3.setBackgroundResource(R.color.wifilevel);
			display1Bar4.setBackgroundResource(R.color.wifilevel);
			display1Bar5.setBackgroundResource(R.color.wifilevel);
			display1Bar6.setBackgroundResource(R.color.wifilevelnone);
			display1Bar7.setBackgroundResource(R.color.wifilevelnone);
			display1Bar8.setBackgroundResource(R.color.wifilevelnone);
			break;
		case 6:
			display1Bar1.setBackgroundResource(R.color.wifilevel);
			display1Bar2.setBackgroundResource(R.color.wifilevel);
			display1Bar3.setBackgroundResource(R.color.wifilevel);
			display1Bar4.setBackgroundResource(R.color.wifilevel);
			display1Bar5.setBackgroundResource(R.color.wifilevel);
			display1Bar6.setBackgroundResource(R.color.wifilevel);
			display1Bar7.setBackgroundResource(R.color.wifilevelnone);
			display1Bar8.setBackgroundResource(R.color.wifilevelnone);
			break;
		case 7:
			display1Bar1.setBackgroundResource(R.color.wifilevel);
			display1Bar2.setBackgroundResource(R.color.wifilevel);
			display1Bar3.setBackgroundResource(R.color.wifilevel);
			display1Bar4.setBackgroundResource(R.color.wifilevel);
			display1Bar5.setBackgroundResource(R.color.wifilevel);
			display1Bar6.setBackgroundResource(R.color.wifilevel);
			display1Bar7.setBackgroundResource(R.color.wifilevel);
			display1Bar8.setBackgroundResource(R.color.wifilevelnone);
			break;
		default:
			display1Bar1.setBackgroundResource(R.color.wifilevel);
			display1Bar2.setBackgroundResource(R.color.wifilevel);
			display1Bar3.setBackgroundResource(R.color.wifilevel);
			display1Bar4.setBackgroundResource(R.color.wifilevel);
			display1Bar5.setBackgroundResource(R.color.wifilevel);
			display1Bar6.setBackgroundResource(R.color.wifilevel);
			display1Bar7.setBackgroundResource(R.color.wifilevel);
			display1Bar8.setBackgroundResource(R.color.wifilevel);
			break;
		}
	}

	// Maps a measured speed to the number of lit bars (0..8)
	private int speedToLevel(int speed ) {
		int level;
		// Thresholds are upper-exclusive: 950 fails <400, <600 and <800, passes <1000 and gives 4,
		// while exactly 2200 gives 8. Only zero gives 0, so a negative speed lands in the <400
		// branch as 1.
		if ( speed == 0 ) {
			level = 0;
		} else if ( speed < 400 ) {
			level = 1;
		} else if ( speed < 600 ) {
			level = 2;
		} else if ( speed < 800 ) {
			level = 3;
		} else if ( speed < 1000 ) {
			level = 4;
		} else if ( speed < 1400 ) {
			level = 5;
		} else if ( speed < 1800 ) {
			level = 6;
		} else if ( speed < 2200 ) {
			level = 7;
		} else {
			level = 8;
		}
		Logger.debug("WifiSpeed", "disp WifiLevel : "+level);
		return level;
	}
	private void refresh() {
		// Scales from the title's unzoomed size, kept the first time this title view is seen.
		if ( baseTitleView != titleText ) { baseTitleView = titleText; baseTitleSize = titleText.getTextSize(); }
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTitleSize * AppState.getZoom());
		// Labels get title*zoom/2: 20px at zoom 1.5 makes the title 30px and each label 15px.
		level1Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ( baseTitleSize * AppState.getZoom() ) / 2 );
		level2Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ( baseTitleSize * AppState.getZoom() ) / 2 );
		level3Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ( baseTitleSize * AppState.getZoom() ) / 2 );
		// The bars show wifiSpeed as it is now; refresh is only called from bind, so a later
		// setWifiSpeed is not drawn until bind runs again.
		setBarLevel(speedToLevel(wifiSpeed));
	}

	/**
	 * All ids must exist in the given view: findViewById returns null for a missing id, and
	 * refresh then throws on the title, the labels or a first-row bar. Returns the same view so
	 * the caller can chain.
	 */
	public View bind(View view) {
		titleText = (TextView)view.findViewById(R.id.wifilevelTitle);
		level1Label = (TextView)view.findViewById(R.id.tv_wifilevel1);
		display1Bar1 = (ImageView)view.findViewById(R.id.disp1_level1);
		display1Bar2 = (ImageView)view.findViewById(R.id.disp1_level2);
		display1Bar3 = (ImageView)view.findViewById(R.id.disp1_level3);
		display1Bar4 = (ImageView)view.findViewById(R.id.disp1_level4);
		display1Bar5 = (ImageView)view.findViewById(R.id.disp1_level5);
		display1Bar6 = (ImageView)view.findViewById(R.id.disp1_level6);
		display1Bar7 = (ImageView)view.findViewById(R.id.disp1_level7);
		display1Bar8 = (ImageView)view.findViewById(R.id.disp1_level8);
		level2Label = (TextView)view.findViewById(R.id.tv_wifilevel2);
		display2Bar1 = (ImageView)view.findViewById(R.id.disp2_level1);
		display2Bar2 = (ImageView)view.findViewById(R.id.disp2_level2);
		display2Bar3 = (ImageView)view.findViewById(R.id.disp2_level3);
		display2Bar4 = (ImageView)view.findViewById(R.id.disp2_level4);
		display2Bar5 = (ImageView)view.findViewById(R.id.disp2_level5);
		display2Bar6 = (ImageView)view.findViewById(R.id.disp2_level6);
		display2Bar7 = (ImageView)view.findViewById(R.id.disp2_level7);
		display2Bar8 = (ImageView)view.findViewById(R.id.disp2_level8);
		level3Label = (TextView)view.findViewById(R.id.tv_wifilevel3);
		display3Bar1 = (ImageView)view.findViewById(R.id.disp3_level1);
		display3Bar2 = (ImageView)view.findViewById(R.id.disp3_level2);
		display3Bar3 = (ImageView)view.findViewById(R.id.disp3_level3);
		display3Bar4 = (ImageView)view.findViewById(R.id.disp3_level4);
		display3Bar5 = (ImageView)view.findViewById(R.id.disp3_level5);
		display3Bar6 = (ImageView)view.findViewById(R.id.disp3_level6);
		display3Bar7 = (ImageView)view.findViewById(R.id.disp3_level7);
		display3Bar8 = (ImageView)view.findViewById(R.id.disp3_level8);
		
		refresh();
		return view;
	}
	
	/**
	 * Always returns 1, whatever has been bound.
	 */
	public int getDisplayCount() {
		return 1;
	}
	
	/**
	 * The which argument is not passed on; onSelect takes no arguments, and nothing happens when
	 * no listener is set.
	 */
	public void notifyListener(int which) {
		
		if ( listener != null ) {
			listener.onSelect();
		}
	}

	/**
	 * Replaces the stored reference without dismissing any dialog stored before; a null argument
	 * only clears the reference.
	 */
	public void showDialog(AlertDialog dialog) {
		activeDialog = dialog;
		if ( dialog != null ) {
			activeDialog.show();
		}
	}
	public void reset() {
		// Clears only the ready flag and the level field; the stored speed, bound views and dialog
		// stay as they are.
		ready = false;
		level = 0;
	}

	public void setWifiSpeed(int level ) {
		// Stores the value only; nothing is redrawn here.
		wifiSpeed = level;
	}
	
	public void dismissDialog() {
		// Checks isShowing before dismissing and clears the reference either way, so a second call
		// does nothing.
		if ( activeDialog != null ) {
			if ( activeDialog.isShowing() ) {
				activeDialog.dismiss();
			}
			activeDialog = null;
		}
	}

}
