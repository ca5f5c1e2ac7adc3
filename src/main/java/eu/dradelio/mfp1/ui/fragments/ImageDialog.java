/*
 * Keeps one shared, lazily created instance whose click listener forwards a selection of 0 to a
 * registered Callback and whose dismiss closes its alert if it is showing.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageDialog {
  final String tag = "ImageDialogFragment";
  private Context context = null;
  AlertDialog dialog = null;
  private TextView titleView = null;
  private ImageView imageView = null;
  private Button button = null;
  private TextView messageView = null;
  private boolean visible = false;
  private AlertDialog alertDialog = null;
  public Callback listener = null;
  static ImageDialog instance;

  OnClickListener clickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      if (listener != null) {
        listener.onSelect(0);
      }
    }
  };


  ImageDialog(Context context) {
    if (context != null) {
      this.context = context;
    }
    init();
  }

  /**
   * The context is used only on the first call; later calls return the existing instance and
   * ignore it.
   */
  public static ImageDialog getInstance(Context context) {
    if (instance == null) {
      instance = new ImageDialog(context);
    }
    return instance;
  }

  public static ImageDialog getInstance() {
    // If this is the first call, the instance is created without a context.
    return getInstance(null);
  }

  public void setListener(Callback listener) {
    this.listener = listener;
  }

  public void init() {

  }

  public void dismiss() {
    // The reference is cleared even when the dialog was not showing, so later calls do nothing.
    if (alertDialog != null) {
      if (alertDialog.isShowing()) {
        alertDialog.dismiss();
      }
      alertDialog = null;
    }
  }

  public interface Callback {
    void onSelect(int n);
  }

}
