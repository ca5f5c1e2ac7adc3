/*
 * Lazily created singleton that holds an optional context, a SearchListener and a search dialog,
 * and can dismiss that dialog.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

public class SsidListSearchFragment {
    final String tag = "SsidListSearchFragment";

    static SsidListSearchFragment instance;
    private Context context = null;

    AlertDialog dialog = null;
    private Button button = null;

    private boolean visible = false;

    public SearchListener listener = null;
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click reports result 0, but only when a listener is set.
            if(listener != null) listener.onResult(0);
        }
    };

    public static SsidListSearchFragment getInstance() {
        return getInstance((Context)null);
    }
    public static SsidListSearchFragment getInstance(Context context) {
        // Only the first call creates the instance, so a context passed later is ignored;
        // getInstance() without one leaves it null.
        if(instance == null) {
            instance = new SsidListSearchFragment(context);
        }
        return instance;
    }

    SsidListSearchFragment(Context context) {
        if(context != null) {
            this.context = context;
        }
        init();
    }
    public void setListener(SearchListener listener) {this.listener = listener;}

    public void init() {
    }

    private AlertDialog searchDialog = null;

    public void dismissDialog() {
        // Dismisses the dialog only if it is showing, but always drops the reference; with no
        // dialog held it does nothing.
        if(searchDialog != null) {
            if(searchDialog.isShowing()) {
                searchDialog.dismiss();
            }
            searchDialog = null;
        }
    }


    public interface SearchListener {
        void onResult(int result);
    }

}
