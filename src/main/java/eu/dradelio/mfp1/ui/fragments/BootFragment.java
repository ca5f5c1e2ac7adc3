/*
 * Shows a splash image for four seconds and then picks the next screen. onCreateView starts a
 * SplashTimer thread that sleeps delayMillis and then sends message 1 to a FragmentHandler; the
 * handler holds the activity and fragment only weakly and drops the message if either is gone. On
 * message 1 it opens SetupFragment when both stored settings are null; otherwise it starts a
 * printer search if no printers are known and opens HomeFragment. onDestroy clears the handler, so
 * a timer that finishes afterwards sends nothing.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.npa.SearchPrinter;
import eu.dradelio.mfp1.core.SettingsManager2;
import eu.dradelio.mfp1.ui.MainActivity;
import eu.dradelio.mfp1.ui.components.AppState;

import java.lang.ref.WeakReference;

@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
public class BootFragment extends BaseFragment {
	private final int delayMillis = 4000;
	private MainActivity activity = null;
	ImageView splashView = null;
	Thread splashThread = null;
    private FragmentHandler handler = null;

    private static class FragmentHandler extends Handler {
        private WeakReference<MainActivity> activityRef = null;
        private WeakReference<BootFragment> fragmentRef = null;

        FragmentHandler(MainActivity activity, BootFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final MainActivity activity = activityRef.get();
            final BootFragment fragment = fragmentRef.get();
            if(activity == null || fragment == null) return;

            Log2.debug("BootFragment", "FragmentHandler.handleMessage() msg.what=" + msg.what);

            switch (msg.what)
            {
                case 1:
                    SettingsManager2 settingsManager = SettingsManager2.getInstance();
                    String ssid = null, password = null;;
                    if(settingsManager != null) {
                        ssid = settingsManager.getString(23);
                        password = settingsManager.getString(24);
                    }
                    Class<? extends BaseFragment> type;

                    // Only both values null counts as nothing stored; if just one is set, the flow
                    // goes to HomeFragment.
                    if(ssid == null && password == null) {
                        // nothing stored yet: start with the setup
                        type = SetupFragment.class;
                    } else {
                        // With no known printers a search is started and AppState is marked not
                        // connected and saved before HomeFragment opens.
                        if(fragment.getItemCount() == 0) {
                            SearchPrinter.getInstance().startSearch();
                            AppState.setConnected(false);
                            AppState.setSaved(true);
                        }
                        type = HomeFragment.class;
                    }

                    // startFragment returns false while the fragment is paused, so a message that
                    // arrives then opens no screen.
                    fragment.startFragment(type, null); break;
                default:
                    break;
            }
        }

    }


    public BootFragment() {
		tag = "BootFragment";
	}

    // Always returns false; once onDestroy has cleared the handler, the message is dropped.
    private boolean forwardMessage(Message msg) {
        if(handler != null) handler.sendMessage(msg);
        return false;
    }

	class SplashTimer implements Runnable {

		@Override
		public void run() {
			// An interrupt ends the wait early, but the message is still sent.
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            Message msg = Message.obtain();
            msg.what = 1;
            forwardMessage(msg);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log2.debug("BootFragment", "onCreateView called.");
		System.gc();
		View screen = inflater.inflate(R.layout.fragment_boot, container, false);
		activity = getMainActivity();

		splashView = (ImageView) screen.findViewById(R.id.iv_boot);
		splashView.setImageResource(R.drawable.splash);

		setProgressBar(true);

        // Created in onCreateView on the main thread, so the no-argument Handler constructor binds
        // it to the main Looper and handleMessage runs there, not on the timer thread.
        handler = new FragmentHandler(activity, this);

		getItemCount();
		splashThread = new Thread(new SplashTimer());
		splashThread.start();
		return screen;
	}

	@Override
	public void onPause(){
		super.onPause();
		Log2.debug("BootFragment", "onPause called.");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log2.debug("BootFragment", "onDestroy called.");
		if(splashView != null) {
			splashView.setImageDrawable(null);
			splashView.destroyDrawingCache();
		}
		splashView = null;
		handler = null;
	}

}
