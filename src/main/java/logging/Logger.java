package logging;

import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

/**
 * Logging used by DialogController and WifiLevelView; passes on to Log2 so its level threshold
 * applies.
 */
public class Logger {
    public static int log(String tag, String msg) {
        return Log2.debug(tag, msg);
    }

    public static int debug(String tag, String msg) {
        return Log2.debug(tag, msg);
    }
}
