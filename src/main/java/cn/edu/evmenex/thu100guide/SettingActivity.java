/*
 * Edits two map preferences: a bitmask of the info point types to show and a single trip mode.
 * onCreate loads both from shared preferences and checks the matching rows. The click listeners
 * update only the in-memory fields. onPause writes these fields back, together with the zoom
 * button flag, which this screen reads but never changes.
 */
package cn.edu.evmenex.thu100guide;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;

public class SettingActivity extends SpecActivity {
	// info point type bits, in the order of the setting_infopoints list
	private static int[] INFOPOINT_TYPES = new int[] {
		1,
		2,
		4
	};
	
	// trip modes, in the order of the setting_modes list
	private static int[] TRIP_MODES = new int[] {
		2,
		4,
		6
	};
	
	private ListView typeList;
	private ListView modeList;
	private SharedPreferences prefs;
	
	private int type;
	private int mode;
	/**
	 * This field is static, so it is shared by every instance. It is reloaded in onCreate and
	 * saved unchanged in onPause.
	 */
	private static int zoomBtnFlag = 1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		prefs = MapApplication.getSharedPreferences();
		type = prefs.getInt(MapApplication.PREF_INFOPOINT_TYPE, MapApplication.DEFAULT_INFOPOINT_TYPE);
		// The default of 2 matches the first entry of TRIP_MODES, so a fresh install checks the
		// first mode row.
		mode = prefs.getInt(MapApplication.PREF_TRIP_MODE, 2);
		zoomBtnFlag = prefs.getInt(MapApplication.PREF_ZOOM_BTN_FLAG, 1);
		
		typeList = (ListView) findViewById(R.id.list_infopoint_type);
		typeList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.setting_item_multiple,
				getResources().getStringArray(R.array.setting_infopoints)));
		typeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		typeList.setOnItemClickListener(typeListener);
		// Each row is checked when its bit is set; for example, type 5 (1|4) checks rows 0 and 2
		// and unchecks row 1.
		for(int i = 0; i < INFOPOINT_TYPES.length; i++) {
			if((type & INFOPOINT_TYPES[i]) != 0) {
				typeList.setItemChecked(i, true);
			} else {
				typeList.setItemChecked(i, false);
			}
		}
		modeList = (ListView) findViewById(R.id.list_mode);
		modeList.setAdapter(new ArrayAdapter<String>(this, R.layout.setting_item_single,
				getResources().getStringArray(R.array.setting_modes)));
		modeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		modeList.setOnItemClickListener(modeListener);
		// If the stored mode matches no entry, no row is checked, and mode keeps its loaded value
		// until a row is clicked.
		for(int i = 0; i < TRIP_MODES.length; i++) {
			if(mode == TRIP_MODES[i]) {
				modeList.setItemChecked(i, true);
			}
		}
	}
	
	protected void onPause() {
		super.onPause();
		
		// Saving in onPause stores the edits whenever the screen leaves the foreground; commit()
		// writes them synchronously.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(MapApplication.PREF_INFOPOINT_TYPE, type);
		edit.putInt(MapApplication.PREF_TRIP_MODE, mode);
		edit.putInt(MapApplication.PREF_ZOOM_BTN_FLAG, zoomBtnFlag);
		edit.commit();
	}
	
	private OnItemClickListener typeListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The list has already flipped the row's Checkable when this runs: a row that now reads
			// as unchecked has its bit cleared, otherwise set, so each click flips one type.
			if(!((Checkable) view).isChecked()) {
				// Example: with type 7, unchecking row 1 gives 7 & ~2 = 5.
				type = type & (~INFOPOINT_TYPES[pos]);
			} else {
				type = type | INFOPOINT_TYPES[pos];
			}
		}
		
	};
	
	private OnItemClickListener modeListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int pos, long id) {
			// The position indexes TRIP_MODES directly, so a list row beyond its three entries
			// would throw ArrayIndexOutOfBoundsException.
			mode = TRIP_MODES[pos];
		}
		
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	
}
