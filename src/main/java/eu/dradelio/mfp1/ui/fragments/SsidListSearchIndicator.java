/*
 * Lazily created singleton that holds an optional context and an indicator dialog, which it can
 * dismiss.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;

public class SsidListSearchIndicator {
    final String tag = "SsidListSearchIndcatorFragment";

    static SsidListSearchIndicator instance;
    private Context context = null;

    AlertDialog dialog = null;

    public static SsidListSearchIndicator getInstance() {
        return getInstance(null);
    }
    public static SsidListSearchIndicator getInstance(Context context) {
        // The first call's context is kept; contexts passed later are ignored.
        if(instance == null) {
            instance = new SsidListSearchIndicator(context);
        }
        return instance;
    }

    SsidListSearchIndicator(Context context) {
        if(context != null) {
            this.context = context;
        }
        init();
    }

    public void init() {
    }

    private AlertDialog indicatorDialog = null;

    public void dismissDialog() {
        // Drops the reference whether or not the dialog was still showing; nothing happens when
        // none is held.
        if(indicatorDialog != null) {
            if(indicatorDialog.isShowing()) {
                indicatorDialog.dismiss();
            }
            indicatorDialog = null;
        }
    }
}
