/*
 * Shows a list that starts as a fixed sub-menu and, when the screen is opened by a search, is
 * replaced by the matching info points. onCreate always installs the sub-menu first and then
 * checks the intent action. A search intent swaps in the results: a click locates the point on the
 * map, and a long click opens its description page. A view intent carries a numeric index in its
 * data string and is forwarded straight to the map, which closes this screen. The options menu's
 * search item reopens the search dialog.
 */
package cn.edu.evmenex.thu100guide;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.edu.evmenex.thu100guide.InfoPointManager.InfoPoint;

import java.util.List;

public class SearchActivity extends SpecActivity {
	
	private static final int MENU_SEARCH = 1;

	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attractions);

		// pass user input to this activity by default
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

		// get the intent that starts this activity
		Intent intent = getIntent();
		listView = (ListView) findViewById(R.id.list_attraction);

		// handle search action
		showSubMenu();
		// The sub-menu is already installed at this point, so a search replaces both its adapter
		// and its click listener. Any other action leaves the sub-menu showing.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			showSearchResult(query);
		} else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			// The data string must be a decimal integer; null data or non-numeric text makes
			// parseInt throw a NumberFormatException.
			int index = Integer.parseInt(intent.getDataString());
			locateInfoPoint(index);
		}
	}

	/**
	 * Calling finish() after starting the map removes this screen, so going back from the map
	 * skips the list.
	 */
	private void locateInfoPoint(int index) {
		Intent intent = MapApplication.createIntent("MapActivity");
		intent.setAction(MapApplication.ACTION_LOCATE);
		intent.putExtra(MapApplication.EXTRA_DESTINATION_INDEX, index);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The 's' shortcut lets a keyboard open the search dialog through onOptionsItemSelected.
		menu.add(0, MENU_SEARCH, 0, R.string.menu_search).setIcon(
				android.R.drawable.ic_search_category_default).setAlphabeticShortcut(
				's');
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case MENU_SEARCH:
			onSearchRequested();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void showSubMenu() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.expand_list, android.R.id.text1, getResources()
						.getStringArray(R.array.sub_menu_attraction));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(menuItemListener);
	}

	private OnItemClickListener menuItemListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			Intent intent;
			// Row 0 opens a web page; every other row maps to an attraction group one lower, so
			// pos 3 starts AttractionActivity with group 2.
			if (pos == 0) { // campus introduction page
				intent = MapApplication.createWebIntent(getResources()
						.getString(R.string.title_thu_intro), getResources()
						.getString(R.string.html_thu_intro), getResources()
						.getString(R.string.audio_thu_intro), "0");
			} else {
				intent = MapApplication
						.createIntent("AttractionActivity");
				intent.putExtra(MapApplication.EXTRA_ATTRACTION_GROUP, pos - 1);
			}

			startActivity(intent);
		}
	};

	private void showSearchResult(String query) {
		List<InfoPoint> attractions = InfoPointManager.getInstance()
				.search(query);
		// ArrayAdapter fills each row's text1 from InfoPoint's toString().
		ArrayAdapter<InfoPoint> adapter = new ArrayAdapter<InfoPoint>(this,
				R.layout.expand_list, android.R.id.text1, attractions);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(attractionListener);
		// The long-click listener is only attached in search mode, so the sub-menu rows ignore
		// long presses.
		listView.setOnItemLongClickListener(attractionLongListener);
	}

	private OnItemClickListener attractionListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			// The item is read back from the adapter that is currently set, so it matches the rows
			// on screen.
			InfoPoint p = (InfoPoint) parent.getAdapter().getItem(pos);

			locateInfoPoint(p.index);
		}
	};

	private OnItemLongClickListener attractionLongListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
				long id) {
			InfoPoint p = (InfoPoint) parent.getAdapter().getItem(pos);

			Intent intent = MapApplication.createWebIntent(p.name, p.desc,
					p.audio, "0");
			startActivity(intent);

			// Returning true consumes the long press, so the short-click listener does not also
			// locate the point.
			return true;
		}
	};
}
