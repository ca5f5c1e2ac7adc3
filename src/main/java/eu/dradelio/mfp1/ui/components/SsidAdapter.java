/*
 * Binds SsidItem rows to the ssidlist layout for a list view. Each row shows the item's SSID at
 * the item's row height, plus its connection status. The text size is worked out once, from the
 * first SSID TextView's size scaled by AppState's zoom, and cached in textSize. Both text views in
 * every later row reuse that cached size. A recycled view passed in is reused as it is.
 */
package eu.dradelio.mfp1.ui.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.dradelio.mfp1.R;

import java.util.List;

public class SsidAdapter extends ArrayAdapter<SsidItem> {

    private LayoutInflater inflater;
    private float textSize = 0;


    public SsidAdapter(Context context, int resource, List<SsidItem> ssidItem) {
        super(context, resource, ssidItem);
        this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // 指定した位置にあるデータを取得
        SsidItem item = this.getItem(position);

        if(view == null){
            // レイアウトを設定
            view = inflater.inflate(R.layout.ssidlist, null);
        }
        TextView ssidText = (TextView)view.findViewById(R.id.tv_ssid_name);
        // textSize 0 marks "not yet computed". For example, a 20 px text at zoom 1.5 gives 30, and
        // (30 + 12) * 4/5 gives 33.6 px, which is kept for all rows.
        if(textSize == 0) {
            textSize = ssidText.getTextSize() * AppState.getZoom();
            textSize = (textSize + 12) * 4/5;
        }
        ssidText.setText(item.getSsid());
        ssidText.setHeight(item.getRowHeight());
        ssidText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        TextView statusText = (TextView)view.findViewById(R.id.tv_connect_status);
        if(textSize == 0) {
            textSize = ssidText.getTextSize() * AppState.getZoom();
        }
        statusText.setText(item.getStatus());
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        return view;
    }
}
