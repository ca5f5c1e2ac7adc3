package eu.dradelio.mfp1.ui.util.log;

import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

/**
 * Debug logging used by AppUtils; passes on to Log2 so its level threshold applies.
 */
public class Log {
    public static int debug(String tag, String msg) {
        return Log2.debug(tag, msg);
    }
}
