package eu.dradelio.mfp1.ui.fragments.debug;

import eu.dradelio.mfp1.ui.fragments.BaseFragment.Log2;

/**
 * Debug logging used by ScanClient; passes on to Log2 so its level threshold applies.
 */
public class Log {
    public static int d(String tag, String msg) {
        return Log2.debug(tag, msg);
    }
}
