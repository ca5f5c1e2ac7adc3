/*
 * Builds the quick tab's preset list as a lazily created singleton: a ListView whose adapter draws
 * each preset from SettingsManager.getPresets(). The stored preset index refers to rows starting
 * at 1, with 0 reserved for the detail tab, so row n is checked when the index equals n+1. The
 * ListView item listener stores that index, copies the preset's values into the current setting
 * and redraws all rows. A row's own click listener only stores the index, updates the check images
 * of the holders recorded so far and notifies the QuickSettingListener. createView must run before
 * refresh, and a listener must be set before a row is clicked, since refreshCheckmarks calls it
 * without a null check.
 */
package eu.dradelio.mfp1.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.dradelio.mfp1.R;
import eu.dradelio.mfp1.core.DetailSettings;
import eu.dradelio.mfp1.core.SettingsManager;
import eu.dradelio.mfp1.ui.components.AppState;

import java.util.ArrayList;
import java.util.List;

public class QuickSettingController {

    /**
     * Created on the first getInstance call and shared by every fragment; each createView replaces
     * its views and holder list.
     */
    public static QuickSettingController instance = null;

    public static QuickSettingController getInstance(){
        if (instance == null){
            instance = new QuickSettingController();
        }
        return instance;
    }   
    
    /**
     * Re-read from the repository in loadSettings and on every getView call.
     */
    ArrayList<DetailSettings> settings;
    /**
     * Row holders recorded by getView, looked up by list position in addOrReplaceItem and walked
     * by refreshCheckmarks.
     */
    ArrayList<QuickSettingItem> items;    
    QuickSettingAdapter adapter;
    ListView listView;
    PrintSettingFragment fragment = null;
    float textSize;
    float textScale;
    
    DetailSettings currentSetting;
    SettingsManager settingRepository;
    View rootView;
    public QuickSettingListener listener;
    
    
    /**
     * Copies these twelve values from a preset into currentSetting in place, so anything holding
     * the current-setting object sees them. Values not listed, such as the tray shown as the row
     * title, are left unchanged.
     */
    private void copySettingValues(DetailSettings templateSetting){
    	currentSetting.setColorMode(templateSetting.getColorMode());
    	currentSetting.setPaperSize(templateSetting.getPaperSize());
    	currentSetting.setScale(templateSetting.getScale());
    	currentSetting.setQuality(templateSetting.getQuality());
    	currentSetting.setDensity(templateSetting.getDensity());
    	currentSetting.setBorderless(templateSetting.isBorderless());
    	currentSetting.setCollate(templateSetting.isCollate());
    	currentSetting.setNegative(templateSetting.isNegative());
    	currentSetting.setContrast(templateSetting.getContrast());
    	currentSetting.setReverse(templateSetting.isReverse());
    	currentSetting.setMirror(templateSetting.isMirror());
    	currentSetting.setSharpness(templateSetting.getSharpness());
    }

    private class QuickSettingAdapter extends ArrayAdapter<DetailSettings>{

        private int layoutResId;

        public QuickSettingAdapter(Context context, int layoutResourceId, List<DetailSettings> items ){
            super(context, layoutResourceId, items);
            layoutResId = layoutResourceId;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent) {
            QuickSettingItem holder = null;
            // Re-reading the presets makes position index the repository's current list rather
            // than the list the adapter was built with.
            settings = settingRepository.getPresets();
            DetailSettings setting = settings.get(position);

            // A new row is inflated without a parent; a recycled row carries its holder in its
            // tag, set at the end of this method.
            if (convertView == null ) {
                LayoutInflater viewInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = viewInflater.inflate(layoutResId, null );
                holder = new QuickSettingItem();
            } else {
                holder = (QuickSettingItem) convertView.getTag();
            }

            holder.position = position;
            holder.setting = setting;
            holder.rowView = convertView;
            holder.titleView = (TextView)convertView.findViewById(R.id.tv_printsetting_quick_title);
            holder.checkView = (ImageView)convertView.findViewById(R.id.iv_printsetting_quick_check);
            
            holder.titleView.setText(setting.getTray());
            holder.titleView.setTextColor(Color.WHITE);
            holder.titleView.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize * textScale);
            holder.rowView.setBackgroundColor(Color.BLACK);
            
            int selectedItem = settingRepository.getPresetIndex();
            
            // For example, index 3 checks the row at position 2, and index 0 checks no row.
            if (holder.position+1 == selectedItem){
            	holder.checkView.setImageResource(R.drawable.checkmark_list);
            } else {
            	holder.checkView.setImageResource(R.drawable.checkmark_list_none);
            }
            
            // The holder is read from the view's tag, which is set below before the row can be
            // clicked.
            holder.rowView.setOnClickListener(new View.OnClickListener(){
            	@Override
            	public void onClick(View v) {
            		QuickSettingItem item = (QuickSettingItem)v.getTag();
            		settingRepository.setPresetIndex(item.position + 1);
                     refreshCheckmarks();
            	}
           });
            
            convertView.setTag(holder);
            addOrReplaceItem(holder);

            return convertView;
        }
    }

    /**
     * Scans linearly for a holder with the same position and replaces it, taking the last match if
     * there are several; otherwise the holder is appended.
     */
    private void addOrReplaceItem( QuickSettingItem item ){
        int index = -1;
        for( int i = 0; i < items.size(); i++ ){
            if (items.get(i).position == item.position) {
                index = i;
            }
        }
        if ( index == -1 ){
            items.add(item);
        } else {
            items.set(index, item);
        }
    }

    private class QuickSettingItem {
        DetailSettings setting;
        int position;
        View rowView;
        TextView titleView;
        ImageView checkView;
    }
    
    private void loadSettings(){
    	settingRepository = SettingsManager.getInstance();
        settings = settingRepository.getPresets();
        currentSetting = settingRepository.getCurrentSetting();
    }
    
    /**
     * Updates only the holders recorded so far, without notifying the adapter, then tells the
     * listener the selection changed.
     */
    private void refreshCheckmarks(){
    	int selectedItem = settingRepository.getPresetIndex();
    	for (int i = 0; i < items.size(); i ++){
    		QuickSettingItem item = items.get(i);
    		if (item.position+1 == selectedItem){
    			item.checkView.setImageResource(R.drawable.checkmark_list);
    		} else {
    			item.checkView.setImageResource(R.drawable.checkmark_list_none);
    		}
    	}
    	listener.onSettingChanged();
    }
    
    public View createView(LayoutInflater inflater, ViewGroup container, float textSize, BaseFragment fragment){

        loadSettings();
        this.textSize = textSize;
        // Row text is drawn at textSize times this font scale.
        textScale = AppState.getMainActivity().getFontScale();
        
        // The cast requires the caller to pass a PrintSettingFragment.
        this.fragment = (PrintSettingFragment)fragment;
    	
    	rootView = inflater.inflate(R.layout.leo2_printsetting_quick, container, false);
    	
    	// The holder list is reset, so holders from a previous createView are no longer updated by
    	// refreshCheckmarks.
    	items = new ArrayList<QuickSettingItem>();
    	listView = (ListView)rootView.findViewById(R.id.lv_settinglist);
        adapter = new QuickSettingAdapter( AppState.getMainActivity(), R.layout.leo2_quicklist_layout, settings );
        listView.setAdapter(adapter);
        listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// Unlike the row click listener, this path also copies the preset's values and
            	// redraws every row, but it does not notify the listener.
            	settingRepository.setPresetIndex(position+1);
            	copySettingValues(settingRepository.getPresets().get(position));
            	adapter.notifyDataSetChanged();
            }
        });

    	return rootView;
    }
    
    public void setListener(QuickSettingListener listener){
        this.listener = listener;
    }
    
    public interface QuickSettingListener{
        void onSettingChanged();
    }
    
    /**
     * Reloads the repository references and redraws all rows; adapter is only set by createView.
     */
    public void refresh(){
    	loadSettings();
    	adapter.notifyDataSetChanged();    	

    }

}
