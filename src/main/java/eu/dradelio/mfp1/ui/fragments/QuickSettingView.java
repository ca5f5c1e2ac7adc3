/*
 * Keeps a single instance that builds and manages the quick preset list shown on the document
 * print setting screen. createView loads the presets from the DocumentPrintSettings singleton,
 * inflates the list and attaches the adapter, so it must run before refresh, which uses the
 * manager and adapter set there. Each getView binds a row and records its ViewHolder in holders,
 * so refreshCheckmarks can update check images directly. Clicking a row calls selectPreset2 with
 * its position and then asks the owning fragment to update its detail tab checkmark through
 * isPaused.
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
import eu.dradelio.mfp1.core.DocumentPrintSettings;
import eu.dradelio.mfp1.core.PaperSize;
import eu.dradelio.mfp1.ui.components.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick setting list shown on the document print setting screen.
 */
public class QuickSettingView {
	/**
	 * Shared across fragment instances, so createView rebuilds the views, adapter and holders each
	 * time it is called.
	 */
	public static QuickSettingView instance = null;
	View rootView;
	ListView listView;
	SettingAdapter adapter;
	/**
	 * Every bound row, at most one per list position, used to update checkmarks without rebinding
	 * the list.
	 */
	ArrayList<ViewHolder> holders;
	DocumentPrintSettings settingsManager;
	ArrayList<PaperSize> settings;
	float textSize, textScale;
	DocumentPrintSettingFragment fragment = null;

	public static QuickSettingView getInstance() {
		if (instance == null)
			instance = new QuickSettingView();
		return instance;
	}

	private class SettingAdapter extends ArrayAdapter<PaperSize> {
		private int layoutResId;

		public SettingAdapter(Context context, int rId, List<PaperSize> list) {
			super(context, rId, list);
			layoutResId = rId;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// The presets are read again on every bind, so the row's setting comes from the
			// manager's current list.
			settings = settingsManager.getPresets();
			final PaperSize setting = settings.get(position);
			ViewHolder holder;

			// A recycled row keeps its ViewHolder as the view tag, so only a new row creates one.
			if (convertView == null) {
				convertView = ((LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(layoutResId, null);
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.position = position;
			holder.setting = setting;
			holder.view = convertView;

			//セットアイテムよりViewを取得
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_printsetting_quick_title);
			holder.checkView = (ImageView) convertView.findViewById(R.id.iv_printsetting_quick_check);

			holder.titleView.setText(setting.getHeight());
			holder.titleView.setTextColor(Color.WHITE);
			holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * textScale);
			holder.view.setBackgroundColor(Color.BLACK);

			//アイテムを選択状態へ
			int selectPosition = settingsManager.getSettingNo();
			// Only the row whose position equals getSettingNo is checked; -1 matches no row, so
			// none is checked.
			if (holder.position == selectPosition) {
				holder.checkView.setImageResource(R.drawable.checkmark_list);
			} else {
				holder.checkView.setImageResource(R.drawable.checkmark_list_none);
			}

			//クイック設定リストをクリック
			holder.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The holder is read from the tag at click time, so a recycled row acts on the
					// position it was last bound to.
					ViewHolder target = (ViewHolder) v.getTag();
					settingsManager.selectPreset2(target.position);
					refreshCheckmarks();
					fragment.isPaused();
				}
			});

			//ViewHolderと関連付け
			convertView.setTag(holder);
			// Called after setTag, so the holder stored here is the one that clicks will read.
			updateHolder(holder);

			return convertView;
		}
	}

	private class ViewHolder {
		int position;
		PaperSize setting;
		View view;
		TextView titleView;
		ImageView checkView;
	}

	/**
	 * Replaces the entry with the same position, or appends one. For example, holders at positions
	 * [0, 1, 2] with a rebind of position 1 give a replaced entry at index 1, while position 3 is
	 * appended.
	 */
	private void updateHolder(ViewHolder target) {
		int replaceIndex = -1;
		for (int i = 0; i < holders.size(); i++) {
			ViewHolder h = holders.get(i);
			if (h.position == target.position) {
				replaceIndex = i;
			}
		}
		if (replaceIndex == -1) {
			holders.add(target);
		} else {
			holders.set(replaceIndex, target);
		}
	}


	/**
	 * The manager is initialised before reading presets, the same order the fragment uses.
	 */
	private void loadSettings() {

		settingsManager = DocumentPrintSettings.getInstance();
		settingsManager.init();
		//設定データの取得
		settings = settingsManager.getPresets();
	}

	/**
	 * For example, with setting number 2, only the holder for position 2 shows the checkmark and
	 * all others show the empty mark.
	 */
	private void refreshCheckmarks() {
		int selectedPosition = settingsManager.getSettingNo();
		for (int i = 0; i < holders.size(); i++) {
			ViewHolder target = holders.get(i);
			if (target.position == selectedPosition) {
				target.checkView.setImageResource(R.drawable.checkmark_list);
			} else {
				target.checkView.setImageResource(R.drawable.checkmark_list_none);
			}
		}
	}

	/**
	 * The fragment argument is cast to DocumentPrintSettingFragment, so only that fragment may be
	 * passed in.
	 */
	public View createView(LayoutInflater inflater, ViewGroup container, float tS, BaseFragment scanFragment) {

		loadSettings();
		textSize = tS;
		// Row text size is the base size times the activity font scale, applied in getView.
		textScale = AppState.getMainActivity().getFontScale();
		fragment = (DocumentPrintSettingFragment) scanFragment;
		rootView = inflater.inflate(R.layout.leo2_documentprintsetting_quick, container, false);

		// A new list for each created view, so holders from an earlier view are not reused.
		holders = new ArrayList<>();
		listView = (ListView) rootView.findViewById(R.id.lv_settinglist);
		adapter = new SettingAdapter(AppState.getMainActivity(), R.layout.leo2_quicklist_layout, settings);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rebinds every visible row, which redraws the checkmarks from the new selection.
				settingsManager.selectPreset2(position);
				adapter.notifyDataSetChanged();
			}
		});

		return rootView;
	}

	/**
	 * Rebinds rows so the checkmarks follow selection changes made elsewhere; for example, after
	 * selectPreset2(-1) from the detail tab, no row stays checked.
	 */
	public void refresh() {

		settings = settingsManager.getPresets();
		adapter.notifyDataSetChanged();
	}
}
