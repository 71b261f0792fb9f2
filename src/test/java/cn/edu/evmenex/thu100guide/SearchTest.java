/*
 * Robolectric tests of the attraction search: text queries, suggestion view intents, the group
 * menu and AttractionActivity, and InfoPointManager's search and group data. Each path that picks
 * an attraction starts MapActivity with a locate intent. assertMapCentresOn delivers that intent
 * to the already open map through newIntent, as a single-task activity would receive it, and then
 * lets the map regain focus and centre. Search intents are checked to resolve to the searchable
 * activity that the map declares in its metadata, and only then is SearchActivity built from them.
 */
package cn.edu.evmenex.thu100guide;

import static cn.edu.evmenex.thu100guide.AppTesting.assertCentredOn;
import static cn.edu.evmenex.thu100guide.AppTesting.nextStarted;
import static cn.edu.evmenex.thu100guide.AppTesting.openMapFromHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** Sends an intent as the map's search key does: to the searchable activity that the map names. */
	private static SearchActivity phoneSends(Intent intent) throws Exception {
		// Reads the map's android.app.default_searchable metadata and checks that the package's
		// own resolution of the intent reaches that activity.
		Context app = RuntimeEnvironment.getApplication();
		String searchable = app.getPackageManager().getActivityInfo(new ComponentName(app, MapActivity.class),
				PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
		// Limiting the intent to this package keeps the query from matching activities of other
		// packages.
		intent.setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
		// The asserted name is the package name followed by the metadata value.
		assertEquals(app.getPackageName() + searchable, found.get(0).activityInfo.name);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	/**
	 * Turns the adapter's items into their toString texts, in list order.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i).toString());
		}
		return rows;
	}

	/** The map, in its single task, takes the locate intent and then regains the focus. */
	private static void assertMapCentresOn(ActivityController<MapActivity> map, Intent locate, String title) throws Exception {
		// Checks the intent's action and that its target is single-task, then delivers it to the
		// existing map instead of starting a new one.
		assertEquals(MapApplication.ACTION_LOCATE, locate.getAction());
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
				RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(locate.getComponent(), 0).launchMode);
		map.newIntent(locate);
		// The map centres only once it regains focus, so focus is dropped and then regained.
		map.windowFocusChanged(false);
		map.windowFocusChanged(true);
		assertCentredOn(map.get(), title);
	}

	/**
	 * The query 一院 matches 清华学堂, though that name does not contain it.
	 */
	@Test
	public void searchListsMatchingAttractionsAPickCentresTheMapAndALongTapOpensThePage() throws Exception {
		ActivityController<MapActivity> map = openMapFromHome();
		SearchActivity search = phoneSends(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "一院"));
		ListView list = search.findViewById(R.id.list_attraction);
		assertEquals(List.of("清华学堂"), rows(list));

		// Picking the row starts the map with a locate intent and finishes the search screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertMapCentresOn(map, nextStarted(search, MapActivity.class), "清华学堂");
		assertTrue(search.isFinishing());

		search = phoneSends(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "礼堂"));
		list = search.findViewById(R.id.list_attraction);
		// The media length is set here because this class has no @Before to set it, and the long
		// tap below works with the point's audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// A long tap opens the point's page, passing its title, html and audio names as extras.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		Intent page = nextStarted(search, WebActivity.class);
		assertEquals("大礼堂", page.getStringExtra(MapApplication.EXTRA_TITLE));
		assertEquals("auditorium.html", page.getStringExtra(MapApplication.EXTRA_HTML));
		assertEquals("auditorium.wav", page.getStringExtra(MapApplication.EXTRA_AUDIO));
	}

	/**
	 * A VIEW intent whose data is the index 1 makes the search screen send the map to 大礼堂.
	 */
	@Test
	public void aViewIntentWithAPointIndexCentresTheMapOnIt() throws Exception {
		ActivityController<MapActivity> map = openMapFromHome();
		// the phone's search hands a picked suggestion to the searchable activity itself
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("1"))).setup().get();
		assertMapCentresOn(map, nextStarted(search, MapActivity.class), "大礼堂");
	}

	/**
	 * Started with no intent extras, the search screen lists three group entries in place of
	 * results.
	 */
	@Test
	public void groupMenuOpensTheIntroAndAGroupWhosePickCentresTheMap() throws Exception {
		ActivityController<MapActivity> map = openMapFromHome();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView menu = search.findViewById(R.id.list_attraction);
		assertEquals(List.of("清华简介", "百年历史", "园林风景"), rows(menu));

		// Row 0 opens intro.html, and row 1 opens AttractionActivity for that group.
		shadowOf(menu).performItemClick(0);
		assertEquals("intro.html", nextStarted(search, WebActivity.class).getStringExtra(MapApplication.EXTRA_HTML));
		shadowOf(menu).performItemClick(1);
		AttractionActivity group = Robolectric.buildActivity(AttractionActivity.class,
				nextStarted(search, AttractionActivity.class)).setup().get();
		ListView attractions = group.findViewById(R.id.list_attraction);
		assertEquals(List.of("二校门", "大礼堂", "清华学堂", "图书馆"), rows(attractions));

		// Row 2 of the group is 清华学堂, and picking it sends the map there through the same locate
		// path.
		shadowOf(attractions).performItemClick(2);
		assertMapCentresOn(map, nextStarted(group, MapActivity.class), "清华学堂");
	}

	/**
	 * An empty query returns all six attractions. A facility name finds nothing, since only
	 * attractions are searched.
	 */
	@Test
	public void searchReadsNamesAndKeywordsOfAttractionsOnlyAndGroupsAreInclusiveRanges() {
		InfoPointManager points = InfoPointManager.getInstance();
		assertEquals(6, points.search("").size());
		assertEquals(List.of("二校门"), rows(points.search("门")));
		assertEquals(List.of("近春园"), rows(points.search("荷塘")));
		assertEquals(0, points.search("问讯处").size());
		// Group 1 holds 水木清华 and 近春园, and get(6) returns the point whose index is 6.
		assertEquals(List.of("水木清华", "近春园"), rows(points.attractionGroup(1)));
		assertEquals(6, points.get(6).index);
	}

	/**
	 * Returns the name of each InfoPoint in list order, for comparing search and group results.
	 */
	private static List<String> rows(List<InfoPointManager.InfoPoint> points) {
		List<String> rows = new ArrayList<String>();
		for (InfoPointManager.InfoPoint p : points) {
			rows.add(p.name);
		}
		return rows;
	}
}
