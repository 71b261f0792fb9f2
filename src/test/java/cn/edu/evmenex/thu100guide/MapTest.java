/*
 * Robolectric tests of the map view's tiles, zoom, panning, pins and prompts, of the point list
 * and settings screens that feed it, and of reloading points after a locale change. Tile level is
 * read from real bitmap pixels and matched against the known tile colours of each level, and
 * tile-layer width stands in for the current scale. Touch gestures are built by hand as
 * MotionEvents and dispatched to MapApplication.currentMapView. Screens started from the map are
 * built from the intents it sent, and the map sees their changes only after its window focus is
 * lost and regained.
 */
package cn.edu.evmenex.thu100guide;

import static cn.edu.evmenex.thu100guide.AppTesting.assertCentredOn;
import static cn.edu.evmenex.thu100guide.AppTesting.nextStarted;
import static cn.edu.evmenex.thu100guide.AppTesting.openMapFromHome;
import static cn.edu.evmenex.thu100guide.AppTesting.pin;
import static cn.edu.evmenex.thu100guide.AppTesting.pinLayer;
import static cn.edu.evmenex.thu100guide.AppTesting.pinTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode is used so the tile bitmaps hold real pixels that tileLevel can sample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

	// the two alternating tile colours of each level in assets thu100guideres/
	private static final int[][] LEVEL_COLOURS = {{0xA5D6A7, 0x81C784}, {0xC5E1A5, 0xAED581}};

	/**
	 * The map view's first child is the tile layer; its width tracks the zoom scale, and its
	 * children are the individual tile ImageViews.
	 */
	private static ViewGroup tiles() {
		return (ViewGroup) MapApplication.currentMapView.getChildAt(0);
	}

	/** The level whose colours the shown tiles have; -1 when some tile has another colour. */
	private static int tileLevel() {
		// found stays -1 until a tile matches, so an empty tile layer also gives -1.
		int found = -1;
		for (int i = 0; i < tiles().getChildCount(); i++) {
			// Each tile's colour is sampled at its pixel 128, 128.
			int px = ((BitmapDrawable) ((ImageView) tiles().getChildAt(i)).getDrawable()).getBitmap().getPixel(128, 128);
			int level = -1;
			for (int l = 0; l < LEVEL_COLOURS.length; l++) {
				for (int c : LEVEL_COLOURS[l]) {
					// A pixel matches a colour when the summed red, green and blue differences are
					// under 12. For example, 0xA6D6A8 against 0xA5D6A7 gives 1 + 0 + 1 = 2, a
					// match for level 0.
					if (Math.abs(Color.red(px) - Color.red(c)) + Math.abs(Color.green(px) - Color.green(c))
							+ Math.abs(Color.blue(px) - Color.blue(c)) < 12) {
						level = l;
					}
				}
			}
			// One unmatched tile, or tiles of two different levels, makes the whole result -1.
			if (level < 0 || (found >= 0 && level != found)) {
				return -1;
			}
			found = level;
		}
		return found;
	}

	/**
	 * The map opens at the fitting scale, showing only the trip's pins that lie in view and no
	 * toast.
	 */
	@Test
	public void mapFromHomeShowsTilesAndThePinsOfTheTrip() {
		MapActivity map = openMapFromHome().get();
		// the whole map fits the height of the 320x414 map view: 792 wide, 3 by 3 tiles of level 1
		assertEquals(792, tiles().getWidth());
		assertEquals(9, tiles().getChildCount());
		assertEquals(1, tileLevel());
		assertNull(ShadowToast.getTextOfLatestToast());
		// trip 2 (二校门, 大礼堂, 清华学堂) and every department and facility inside the view;
		// 水木清华 is in view too, but only on the longer trips
		assertEquals(new HashSet<String>(Arrays.asList("大礼堂", "清华学堂", "主楼", "游客服务中心", "观畴园餐厅")),
				new HashSet<String>(pinTitles(map)));
	}

	/**
	 * The scale has both upper and lower limits: extra clicks past either end change nothing.
	 * Level 0 tiles are used at large scales and level 1 at the fitting scale.
	 */
	@Test
	public void zoomButtonsChangeTheScaleWithinItsLimitsAndTheTileLevel() {
		MapActivity map = openMapFromHome().get();
		View zoomIn = map.findViewById(R.id.zoomIn);
		View zoomOut = map.findViewById(R.id.zoomOut);

		// One click takes the layer from 792 px to 950 px wide.
		zoomIn.performClick();
		assertEquals(950, tiles().getWidth());
		for (int i = 0; i < 10; i++) {
			zoomIn.performClick();
		}
		// at most three times the fitting scale; past half the full size the tiles are level 0
		assertEquals(2364, tiles().getWidth());
		assertEquals(0, tileLevel());

		for (int i = 0; i < 10; i++) {
			zoomOut.performClick();
		}
		// Ten clicks out come back to 792 px and no further, which is the fitting width.
		assertEquals(792, tiles().getWidth());
		assertEquals(1, tileLevel());
	}

	/**
	 * Builds a MotionEvent from x, y pairs, giving pointer i the id i. With an odd count, the last
	 * value is ignored by the halving.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down and event time are both now, and the event uses meta state 0, scales of 1 and no
		// source or flags.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * A second finger goes down 50 px from the first, then spreads to 150 px apart. That alone
	 * zooms the layer to 950 px, the same as one button click.
	 */
	@Test
	public void pinchZoomsInAndOut() {
		openMapFromHome();
		MapView mapView = MapApplication.currentMapView;
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		// Pointer index 1 is packed into the action bits, as the framework does for a second
		// finger going down.
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 150, 200));
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 250, 200));
		assertEquals(950, tiles().getWidth());

		// Bringing the fingers back to 140 px and then 40 px apart returns the layer to the
		// fitting 792 px width.
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 240, 200));
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 140, 200));
		assertEquals(792, tiles().getWidth());
	}

	/**
	 * Drags one finger from the middle of the 320 px view by dx in ten equal MOVE steps, then
	 * lifts it. A negative dx moves the finger left.
	 */
	private static void drag(MapView mapView, int dx) {
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160, 200));
		for (int step = 1; step <= 10; step++) {
			// The float divide keeps fractional steps, for example dx -100 gives moves of -10, -20
			// and so on down to -100.
			mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160 + dx * step / 10f, 200));
		}
		mapView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160 + dx, 200));
	}

	/**
	 * The initial 236 is (792 - 320) / 2, so the map opens horizontally centred.
	 */
	@Test
	public void dragPansTheMapUpToItsEdges() {
		MapActivity map = openMapFromHome().get();
		MapView mapView = MapApplication.currentMapView;
		assertEquals(236, mapView.getScrollX());

		// Dragging the finger left increases scrollX, moving the view toward the map's right side.
		drag(mapView, -100);
		assertTrue(mapView.getScrollX() > 236);
		drag(mapView, -1000);
		// Any overshoot is clamped at 472, the layer width minus the view width.
		assertEquals(792 - 320, mapView.getScrollX());
		// the tiles and pins of the newly shown part are added
		assertTrue(pinTitles(map).contains("计算机系"));
		// Two drags to the right are used to bring scrollX back from 472 to the left edge at 0.
		drag(mapView, 1000);
		drag(mapView, 1000);
		assertEquals(0, mapView.getScrollX());
		assertTrue(pinTitles(map).contains("二校门"));
		// Panning keeps the fitting scale, so the tiles are still level 1.
		assertEquals(1, tileLevel());
	}

	/**
	 * The prompt's name view, or null once the prompt has been removed from the pin layer.
	 */
	private static View prompt(MapActivity map) {
		return pinLayer(map).findViewById(R.id.prompt_name);
	}

	/**
	 * Tapping a pin centres the map on it and shows its play and detail buttons. A plain tap on
	 * the tile layer removes the prompt altogether.
	 */
	@Test
	public void tappingAPinCentresItAndShowsItsPromptTappingTheMapHidesIt() {
		MapActivity map = openMapFromHome().get();
		pin(map, "大礼堂").performClick();
		assertCentredOn(map, "大礼堂");
		assertEquals(View.VISIBLE, pinLayer(map).findViewById(R.id.prompt_pause).getVisibility());
		assertEquals(View.VISIBLE, pinLayer(map).findViewById(R.id.prompt_detail).getVisibility());

		tiles().performClick();
		assertNull(prompt(map));
	}

	@Test
	public void thePromptOffersPlayOnlyWithAudioAndDetailOnlyWithAPage() {
		MapActivity map = openMapFromHome().get();
		// Trip mode 4 is written straight to preferences, and refresh() makes the map show that
		// trip's pins, including 图书馆.
		MapApplication.getSharedPreferences().edit().putInt("trip_mode", 4).commit();
		MapApplication.currentMapView.refresh();

		// For 图书馆 the play button is hidden and the detail button shown.
		pin(map, "图书馆").performClick();
		assertEquals(View.GONE, pinLayer(map).findViewById(R.id.prompt_pause).getVisibility());
		assertEquals(View.VISIBLE, pinLayer(map).findViewById(R.id.prompt_detail).getVisibility());

		// 游客服务中心 still gets a prompt with its name, but both buttons are hidden.
		pin(map, "游客服务中心").performClick();
		assertEquals("游客服务中心", ((TextView) prompt(map)).getText().toString());
		assertEquals(View.GONE, pinLayer(map).findViewById(R.id.prompt_pause).getVisibility());
		assertEquals(View.GONE, pinLayer(map).findViewById(R.id.prompt_detail).getVisibility());
	}

	/**
	 * The list starts with the seven points shown for trip 2, the search box narrows them, and a
	 * picked row closes the list.
	 */
	@Test
	public void pointListFiltersByTitlePrefixAndAPickCentresTheMapOnIt() {
		ActivityController<MapActivity> mapController = openMapFromHome();
		MapActivity map = mapController.get();
		PointListActivity list = openFromMenu(map, MapActivity.MENU_POINTLIST, PointListActivity.class).get();
		ListView points = list.findViewById(R.id.point_list);
		// trip 2's three attractions, two departments, two facilities
		assertEquals(7, points.getAdapter().getCount());

		EditText search = list.findViewById(R.id.search_text);
		search.setText("主");
		// 主 leaves one row, and clearing the text brings all seven back.
		assertEquals(1, points.getAdapter().getCount());
		search.setText("");
		assertEquals(7, points.getAdapter().getCount());
		search.setText("清华");
		// 清华 leaves only 清华学堂 among trip 2's points.
		assertEquals(1, points.getAdapter().getCount());
		assertEquals("清华学堂", points.getAdapter().getItem(0).toString());

		shadowOf(points).performItemClick(0);
		assertTrue(list.isFinishing());
		// The map acts on the pick only when it regains window focus, which a focus loss followed
		// by a gain simulates.
		mapController.windowFocusChanged(false);
		mapController.windowFocusChanged(true);
		assertCentredOn(map, "清华学堂");
		// After centring, MapApplication.currentPoint is cleared.
		assertNull(MapApplication.currentPoint);
	}

	/**
	 * Clicks an options-menu item on the map and builds and sets up the screen it started, from
	 * that exact intent.
	 */
	private static <T extends Activity> ActivityController<T> openFromMenu(MapActivity map, int item, Class<T> screen) {
		shadowOf(map).clickMenuItem(item);
		return Robolectric.buildActivity(screen, nextStarted(map, screen)).setup();
	}

	/**
	 * Goes through ListView.performItemClick with the row's own view, which in a choice mode also
	 * toggles the row's checked state.
	 */
	private static void clickRow(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/**
	 * Type rows 0, 1 and 2 start checked; with the existing comment below, row 1 is departments.
	 * The bit masks match PointRulesTest: attractions 1, departments 2, facilities 4.
	 */
	@Test
	public void settingsChangeTheShownPointTypesAndTheTrip() {
		ActivityController<MapActivity> mapController = openMapFromHome();
		MapActivity map = mapController.get();
		ActivityController<SettingActivity> settings = openFromMenu(map, MapActivity.MENU_SET, SettingActivity.class);
		ListView types = settings.get().findViewById(R.id.list_infopoint_type);
		ListView modes = settings.get().findViewById(R.id.list_mode);
		assertTrue(types.isItemChecked(0) && types.isItemChecked(1) && types.isItemChecked(2));
		assertTrue(modes.isItemChecked(0));

		// Unchecking rows 1 and 2 leaves only the attractions bit, stored as infopoint_type 1.
		// Mode row 1 is stored as trip_mode 4.
		clickRow(types, 1);
		clickRow(types, 2);
		clickRow(modes, 1);
		// Pausing the settings screen comes before the map's focus round trip, and the stored
		// values are read after it.
		settings.pause().stop();
		mapController.windowFocusChanged(false);
		mapController.windowFocusChanged(true);
		assertEquals(1, MapApplication.getSharedPreferences().getInt("infopoint_type", 0));
		assertEquals(4, MapApplication.getSharedPreferences().getInt("trip_mode", 0));
		// With only attractions on and the longer trip, just these four attraction pins are in
		// view.
		assertEquals(new HashSet<String>(Arrays.asList("大礼堂", "清华学堂", "图书馆", "水木清华")),
				new HashSet<String>(pinTitles(map)));

		// a second visit turns departments back on
		settings = openFromMenu(map, MapActivity.MENU_SET, SettingActivity.class);
		types = settings.get().findViewById(R.id.list_infopoint_type);
		// The second visit shows what the first one stored: attractions checked, departments not.
		assertTrue(types.isItemChecked(0) && !types.isItemChecked(1));
		clickRow(types, 1);
		// This time the settings screen is only paused, and a single focus gain is enough for the
		// map to pick up the change.
		settings.pause();
		mapController.windowFocusChanged(true);
		// Re-checking departments gives 1 + 2 = 3.
		assertEquals(3, MapApplication.getSharedPreferences().getInt("infopoint_type", 0));
		assertTrue(pinTitles(map).contains("主楼"));
	}

	/**
	 * A Taiwan locale sent to the application swaps the stored point objects for new ones, and the
	 * pins on the map are rebuilt from the new set.
	 */
	@Test
	public void aLocaleChangeReloadsThePointsAndRedrawsTheMap() {
		MapActivity map = openMapFromHome().get();
		PointInfoDTO before = (PointInfoDTO) pin(map, "大礼堂").getTag();
		// A copy of the current configuration changes only its locale.
		Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		config.setLocale(Locale.TAIWAN);

		((MapApplication) RuntimeEnvironment.getApplication()).onConfigurationChanged(config);
		PointInfoDTO after = PointInfoManager.getInstance().getMapInfo().get("1000700");
		// Key 1000700 now maps to a different object than the one the 大礼堂 pin held before.
		assertNotSame(before, after);
		assertSame(after, pin(map, "大礼堂").getTag());
		// The pin count stays at the five shown on first opening.
		assertEquals(5, pinTitles(map).size());
	}
}
