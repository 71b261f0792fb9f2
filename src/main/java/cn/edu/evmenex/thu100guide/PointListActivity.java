/*
 * Shows a searchable list of the attraction, department and facility points in the trip map chosen
 * at creation, and hands the tapped point back to the caller. onCreate fills displayList, which
 * the adapter uses by reference. The text watcher refills that same list on each edit and notifies
 * the adapter. A tap stores the point's key in MapApplication.currentPoint and closes the screen.
 */
package cn.edu.evmenex.thu100guide;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

public class PointListActivity extends SpecActivity {
	/**
	 * Backs listAdapter directly, so it is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<PointInfoDTO> displayList = new ArrayList<PointInfoDTO>();
	/**
	 * The trip map is taken once in onCreate, so a later change of mode is not seen by this
	 * screen.
	 */
	private Map<String, PointInfoDTO> contentMap;
	private ArrayAdapter<PointInfoDTO> listAdapter;
	private EditText searchTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point_list);
		contentMap = MapApplication.pointInfoManager.getMapInfo();
		
		// Location points and any other types are skipped here, unlike in getSpecPointsInfo.
		for (Object it : contentMap.keySet()) {
			PointInfoDTO dto = contentMap.get(it);
			if (dto.type == PointInfoManager.INFOPOINT_TYPE_ATTRACTION) {
				displayList.add(dto);
			}
			if (dto.type == PointInfoManager.INFOPOINT_TYPE_DEPARTMENT) {
				displayList.add(dto);
			}
			if (dto.type == PointInfoManager.INFOPOINT_TYPE_FACILITY) {
				displayList.add(dto);
			}
		}
		
		// ArrayAdapter shows each point's toString text in the item layout.
		listAdapter = new ArrayAdapter<PointInfoDTO> (this, R.layout.point_list_item, displayList);
		ListView pointListView = (ListView)findViewById(R.id.point_list);
		pointListView.setAdapter(listAdapter);
		pointListView.setOnItemClickListener(clickItemListener);
		searchTextView = (EditText)findViewById(R.id.search_text);
		searchTextView.addTextChangedListener(changeWatcher);
		ImageView searchBtn = (ImageView)findViewById(R.id.go_search);
		searchBtn.setOnClickListener(searchBtnListener);
	}


	
	private View.OnClickListener searchBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}
	};
	
	private TextWatcher changeWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String searchText = searchTextView.getText().toString();
			displayList.clear();
			
			// Empty text restores the full list; otherwise only titles that begin with the text
			// are kept, and the match is case-sensitive.
			if (searchText == null || searchText.length() == 0) {
				for (Object it : contentMap.keySet()) {
					PointInfoDTO dto = contentMap.get(it);
					if (dto.type == PointInfoManager.INFOPOINT_TYPE_ATTRACTION) {
						displayList.add(dto);
					}
					if (dto.type == PointInfoManager.INFOPOINT_TYPE_DEPARTMENT) {
						displayList.add(dto);
					}
					if (dto.type == PointInfoManager.INFOPOINT_TYPE_FACILITY) {
						displayList.add(dto);
					}
				}
				
			} else {

				for (Object it : contentMap.keySet()) {
					PointInfoDTO dto = contentMap.get(it);
					if ((dto.type == PointInfoManager.INFOPOINT_TYPE_ATTRACTION) && dto.title.startsWith(searchText)) {
						displayList.add(dto);
					}
					if ((dto.type == PointInfoManager.INFOPOINT_TYPE_DEPARTMENT) && dto.title.startsWith(searchText)) {
						displayList.add(dto);
					}
					if ((dto.type == PointInfoManager.INFOPOINT_TYPE_FACILITY) && dto.title.startsWith(searchText)) {
						displayList.add(dto);
					}
				}
			}
			listAdapter.notifyDataSetChanged();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {			
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private AdapterView.OnItemClickListener clickItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			PointInfoDTO dto = displayList.get(position);
			// Rebuilds the manager's map key, x followed by y as text, so the caller can look the
			// point up.
			String key = dto.pointX + String.valueOf(dto.pointY);
			MapApplication.currentPoint = key;
			finish();
		}
		
	};
}
