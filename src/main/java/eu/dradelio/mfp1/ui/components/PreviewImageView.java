/*
 * Makes an image view that the user drags vertically. On release, an upward swipe longer than
 * printThreshold pixels auto-scrolls the content in small steps and then asks a listener whether
 * to keep the result, while a shorter swipe snaps it back. Touches pass through onTouch, which
 * feeds the GestureDetector, whose onScroll moves the content, and records the down and up
 * positions. Background threads only post messages, and ScrollHandler applies each scroll on the
 * thread that created it. scrollRun tags each release, so queued steps from an earlier release are
 * dropped once a newer one begins.
 */
package eu.dradelio.mfp1.ui.components;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import eu.dradelio.mfp1.ui.fragments.BaseFragment;

public class PreviewImageView extends ImageView implements GestureDetector.OnGestureListener, View.OnTouchListener {
	private final  String	logTag	= "PreviewImageView";
    /**
     * Sets the minimum upward finger travel, in pixels from down to up, that starts the
     * auto-scroll; it can be changed through setPrintThreshold.
     */
    private int printThreshold = 200;
	private GestureDetector	gestureDetector;
	private ScrollHandler	handler			= null;
	private ScrollListener	scrollListener	= null;

	/**
	 * Captured in the constructors and never updated afterwards, so every snap-back returns to the
	 * view's initial offset.
	 */
	private float savedScrollX = 0;
	private float savedScrollY = 0;

	/**
	 * Holds the Y of the last ACTION_DOWN, which is compared with the ACTION_UP Y to measure the
	 * swipe.
	 */
	private float touchDownY = 0;

	/**
	 * Counts releases; scroll messages carrying an older count are ignored.
	 */
	private int scrollRun = 0;

	private final int		MSG_SCROLL_STEP		= 1;
	private final int		MSG_SCROLL_DONE		= 2;
	private final int		MSG_RESTORE_SCROLL	= 3;

	private final int		SCROLL_STEP_PX		= 5;

	/**
	 * Created in the constructor with the constructing thread's looper, so its scrollBy and
	 * scrollTo calls run on that thread rather than on the worker threads.
	 */
	private class ScrollHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCROLL_STEP:
				// Steps from a release that has since been superseded are skipped, so two
				// auto-scrolls never move the view at once.
				if (msg.arg1 == scrollRun) {
					getThisView().scrollBy(0, SCROLL_STEP_PX);
				}
				break;
			case MSG_SCROLL_DONE:
				if (msg.arg1 != scrollRun) {
					break;
				}
				// Snaps back only when a listener exists and returns false; with no listener, the
				// view keeps its scrolled position.
				if (scrollListener != null && scrollListener.consumeScrollEnd() == false) {
					getThisView().scrollTo((int)savedScrollX, (int)savedScrollY);
				}
				break;
			case MSG_RESTORE_SCROLL:
				getThisView().scrollTo((int)savedScrollX, (int)savedScrollY);
				break;
			}
		}

	}


// ----------------------------------------------------------------------------
	public PreviewImageView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, this);
		this.setOnTouchListener(this);
		this.setClickable(true);
		handler = new ScrollHandler();
		savedScrollX = getScrollX();
		savedScrollY = getScrollY();
	}

// ----------------------------------------------------------------------------
	public PreviewImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		gestureDetector = new GestureDetector(context, this);
		this.setOnTouchListener(this);
		this.setClickable(true);
		handler = new ScrollHandler();
		savedScrollX = getScrollX();
		savedScrollY = getScrollY();
	}

// ----------------------------------------------------------------------------
	public PreviewImageView(Context context, AttributeSet attributeSet, int param) {
		super(context, attributeSet, param);
		gestureDetector = new GestureDetector(context, this);
		this.setOnTouchListener(this);
		this.setClickable(true);
		handler = new ScrollHandler();
		savedScrollX = getScrollX();
		savedScrollY = getScrollY();
	}

// ----------------------------------------------------------------------------
	private boolean sendHandlerMessage(Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		}
		
		// Always returns false, whether or not a handler exists, and the callers ignore the
		// result.
		return false;
	}

// ----------------------------------------------------------------------------
	public PreviewImageView getThisView() {
		return this;
	}

// ----------------------------------------------------------------------------
	@Override
	public boolean onDown(MotionEvent me) {
		return false;
	}
	
// ----------------------------------------------------------------------------
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velox, float veloy) {
		switch (e2.getAction()) {
		}
		return false;
	}
	
// ----------------------------------------------------------------------------
	@Override
	public void onLongPress(MotionEvent event) {
	}
	
// ----------------------------------------------------------------------------
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distx, float disty) {
		switch (e2.getAction()) {
		}
		// Only the vertical distance is applied; disty is positive when the finger moves up, so
		// the content follows the finger.
		scrollBy(0, (int)disty);
		return true;
	}
	
// ----------------------------------------------------------------------------
	@Override
	public void onShowPress(MotionEvent ev) {
	}
	
// ----------------------------------------------------------------------------
	@Override
	public boolean onSingleTapUp(MotionEvent ev) {
		return false;
	}

// ----------------------------------------------------------------------------
	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		int eventAction = event.getAction();
		boolean isProcessed;
		
		// The detector sees every event first, so dragging works through onScroll, and its result
		// becomes this method's return value.
		isProcessed = gestureDetector.onTouchEvent(event);
		
		switch (eventAction) {
		case MotionEvent.ACTION_DOWN:
			touchDownY = event.getY();
			break;
			
		case MotionEvent.ACTION_CANCEL:
			break;
			
		case MotionEvent.ACTION_UP :
			float upY = event.getY();
			int dist_move = (int)(touchDownY - upY);
			// The counter is incremented on every release, long or short, so any steps still
			// queued from an earlier auto-scroll become stale.
			final int run = ++scrollRun;

            BaseFragment.Log2.debug(logTag, "dist_move=" + dist_move + ", threshold=" + printThreshold);
			if (dist_move > printThreshold) {
				Thread scrlThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Posts 700 steps of 5 px, sleeping about 1 ms between them, which scrolls
						// up to 3500 px over at least 0.7 s. The final DONE message carries the
						// same run number.
						for (int i = 0; i < 700; i++) {
							try {
								Thread.sleep(1);
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
		                    Message msg = Message.obtain();
		                    msg.what = MSG_SCROLL_STEP;
		                    msg.arg1 = run;
		                    sendHandlerMessage(msg);
						}

	                    Message msg1 = Message.obtain();
	                    msg1.what = MSG_SCROLL_DONE;
	                    msg1.arg1 = run;
	                    sendHandlerMessage(msg1);
					}
				});
				scrlThread.start();
			} else {
				// A short swipe posts an untagged restore, which applies regardless of scrollRun
				// and returns to the saved offsets.
				Thread resetThread = new Thread(new Runnable() {
					@Override
					public void run() {
	                    Message msg = Message.obtain();
	                    msg.what = MSG_RESTORE_SCROLL;
	                    sendHandlerMessage(msg);
					}
				});
				resetThread.start();
			}
			break;
		}
		return isProcessed;
	}
	

// ----------------------------------------------------------------------------
	public  void    setOnScrollListener(ScrollListener scrollList) {
		this.scrollListener = scrollList;
	}

    public void setPrintThreshold(int printThreshold) {
        this.printThreshold = printThreshold;
    }

    public interface ScrollListener {
		boolean consumeScrollEnd();
	}

}
