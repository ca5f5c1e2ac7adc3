/*
 * Shows the Wi-Fi step of easy setup and hands the user to the system Wi-Fi settings screen. The
 * OK image marks the setup cancelled and connected, sets wifiSettingOpened and starts the settings
 * activity for a result. Whatever result comes back, onActivityResult clears the flag, restores
 * the activity flag and cancelled state and opens HomeFragment. While resumed, the page holds the
 * activity flag off and cancelled on. onDestroy reverses both, marks connected again if settings
 * were opened with no result yet, and releases the views.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.AppUtils;
import eu.dradelio.mfp1.ui.components.AppState;

public class EasySetupWifiFragment extends BaseFragment {
    public String TAG = "EasySetupWifiSetting";
    private View rootView = null;
    LayoutInflater inflater = null;
    ViewGroup container = null;
    Boolean wifiSettingOpened = false;

    public EasySetupWifiFragment() {
        // Copies this class's TAG into the inherited tag field.
        tag = TAG;
    }

    /**
     * Relies on onCreateView having set rootView. Clears the key listener and the kept references
     * so the destroyed fragment holds no views.
     */
    private void releaseViews() {
        rootView.setOnKeyListener(null);
        inflater = null;
        container = null;
        rootView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        Log2.debug(TAG, "onCreateView called.");
        System.gc();
        setProgressBar(true);
        this.inflater = inflater;
        this.container = container;
        rootView = inflater.inflate(R.layout.fragment_easysetup_wifi_setting, container, false);

        TextView progressText1 = (TextView) rootView.findViewById(R.id.progress_text1);
        TextView progressText2 = (TextView) rootView.findViewById(R.id.progress_text2);
        TextView progressText3 = (TextView) rootView.findViewById(R.id.progress_text3);

        TextView title = (TextView) rootView.findViewById(R.id.easysetup_title);
        TextView text1 = (TextView) rootView.findViewById(R.id.easysetup_text1);

        TextView subText1 = (TextView) rootView.findViewById(R.id.easysetup_subtext1);
        TextView subText2 = (TextView) rootView.findViewById(R.id.easysetup_subtext2);
        TextView tvNote = (TextView) rootView.findViewById(R.id.tv_easysetup_note);
        TextView tvNumber1 = (TextView) rootView.findViewById(R.id.tv_list_number_1);
        TextView tvNumber2 = (TextView) rootView.findViewById(R.id.tv_list_number_2);

        float fontPx = title.getTextSize();
        fontPx += 12;
        // Same sizing as the skip page: e.g. a 48 px title gives 60 px and a 36 px small size,
        // each times getScale(). The OK text below uses the larger size.
        float smallFontPx = (float) (fontPx * 3) / 5;

        progressText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));
        progressText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));
        progressText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));

        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));
        subText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));
        subText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));
        tvNote.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));
        tvNumber1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));
        tvNumber2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (smallFontPx * getScale()));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontPx * getScale()));

        TextView okText = (TextView) rootView.findViewById(R.id.tv_easysetup_ok);
        okText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (fontPx * getScale()));
        AppUtils.applyRoundBorderOnLayout(okText, getResources().getColor(R.color.brand_trade));

        ImageView okImage = (ImageView) rootView.findViewById(R.id.iv_easysetup_ok);
        okImage.setClickable(true);
        okImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the settings screen opens; onActivityResult or onDestroy clears
                // cancelled again.
                AppState.setCancelled(true);
                AppState.setConnected(true);
                wifiSettingOpened = true;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                // Request code 3 is not checked on return, so any result from the settings screen
                // leads to HomeFragment.
                startActivityForResult(intent, 3);
            }
        });

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed and only logged, so the user cannot leave this page with it.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    Log2.debug(TAG, "BackKey Event");
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log2.debug(TAG, "onActivityResult called");
        Log2.debug(TAG, "requestCode = " + requestCode);
        Log2.debug(TAG, "resultCode = " + resultCode);

        // Clearing wifiSettingOpened here keeps onDestroy from setting connected again once a
        // result has arrived.
        wifiSettingOpened = false;
        paused = false;
        setActivityFlag(true);
        AppState.setCancelled(false);
        startFragment(HomeFragment.class, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug(TAG, "onResume called.");

        // Repeated on every resume, including the return from settings; onActivityResult and
        // onDestroy set the opposite values.
        setActivityFlag(false);
        AppState.setCancelled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log2.debug(TAG, "onPause called.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log2.debug(TAG, "onDestroy called.");

        setActivityFlag(true);
        AppState.setCancelled(false);

        // Settings were opened but no result came back before destruction, so connected is set
        // again.
        if (wifiSettingOpened) {
            wifiSettingOpened = false;
            AppState.setConnected(true);
        }
        releaseViews();
        System.gc();
    }
}
