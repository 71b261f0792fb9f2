/*
 * Robolectric tests of the point data rules: which attractions each trip mode holds and in what
 * order, how a type bit mask selects attractions, departments and facilities, how loc2pix turns a
 * latitude and longitude into map pixels, which image each info-point type uses, and the keys that
 * points are stored under. Trip and type choices are read from the shared preferences, so each
 * check writes the preference first and then queries PointInfoManager.
 */
package cn.edu.evmenex.thu100guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Trips hold 3, 5 and more attractions for modes 2, 4 and 6, and the last stop's index is -1.
 */
@RunWith(RobolectricTestRunner.class)
public class PointRulesTest {

	/** title to trip index of the attractions in the current trip */
	private static Map<String, Integer> tripStops(int mode) {
		// The mode is committed before the point map is read, because that map reflects the
		// current trip_mode.
		MapApplication.getSharedPreferences().edit().putInt("trip_mode", mode).commit();
		Map<String, Integer> stops = new TreeMap<String, Integer>();
		// Only attractions are collected. Departments and facilities stay whatever the trip, as
		// the last check asserts.
		for (PointInfoDTO p : PointInfoManager.getInstance().getMapInfo().values()) {
			if (p.type == PointInfoManager.INFOPOINT_TYPE_ATTRACTION) {
				stops.put(p.title, p.index);
			}
		}
		return stops;
	}

	@Test
	public void eachTripHoldsItsAttractionsInOrderWithTheLastOneMarked() {
		Map<String, Integer> two = tripStops(2);
		assertEquals(3, two.size());
		assertEquals(Integer.valueOf(0), two.get("二校门"));
		assertEquals(Integer.valueOf(1), two.get("大礼堂"));
		// 清华学堂 is trip 2's last stop, so its index is -1 rather than 2.
		assertEquals(Integer.valueOf(-1), two.get("清华学堂"));
		assertEquals(5, tripStops(4).size());
		assertEquals(Integer.valueOf(-1), tripStops(6).get("近春园"));
		// an unknown mode falls back to the two-hour trip
		assertEquals(two, tripStops(5));
		// every trip keeps the departments and facilities
		assertEquals(7, PointInfoManager.getInstance().getMapInfo().size());
	}

	/**
	 * Masks 1, 2 and 4 pick three attractions, two departments and two facilities. Mask 6 combines
	 * 2 + 2, and mask 0 picks none.
	 */
	@Test
	public void theTypeMaskPicksAttractionsDepartmentsAndFacilities() {
		PointInfoManager manager = PointInfoManager.getInstance();
		assertEquals(3, manager.getSpecPointsInfo(1).size());
		assertEquals(2, manager.getSpecPointsInfo(2).size());
		assertEquals(2, manager.getSpecPointsInfo(4).size());
		assertEquals(4, manager.getSpecPointsInfo(6).size());
		assertEquals(0, manager.getSpecPointsInfo(0).size());
		// getCurrentPoints uses the stored infopoint_type, here the facilities bit alone.
		MapApplication.getSharedPreferences().edit().putInt("infopoint_type", 4).commit();
		assertEquals(2, manager.getCurrentPoints().size());
	}

	/**
	 * loc2pix writes the pixels into its argument, not the object it is called on, so other keeps
	 * pointX 0.
	 */
	@Test
	public void loc2pixPutsAFixOnTheMapIntoTheGivenPoint() {
		PointInfoDTO fix = new PointInfoDTO();
		fix.latitude = "40.0";
		fix.longitude = "116.32";
		PointInfoDTO other = new PointInfoDTO();
		other.loc2pix(fix);
		assertEquals(1580, fix.pointX);
		assertEquals(870, fix.pointY);
		assertEquals(0, other.pointX);

		fix.latitude = "39.99";
		fix.longitude = "116.33";
		fix.loc2pix(fix);
		// Calling it on the fix itself works the same, here giving 3219 for 39.99, 116.33.
		assertEquals(3219, fix.pointX);
	}

	/**
	 * The expected names are listed in type order, one for each of the
	 * InfoPointManager.INFOPOINT_TYPE_COUNT types.
	 */
	@Test
	public void eachInfoPointTypeHasItsOwnImage() {
		String[] images = {"infor_attract", "infor_store", "infor_restroom", "infor_broadcast", "infor_coffee",
				"infor_diner", "infor_firstaid", "infor_infocenter", "infor_police", "infor_ticket"};
		for (int type = 0; type < InfoPointManager.INFOPOINT_TYPE_COUNT; type++) {
			assertEquals(images[type], RuntimeEnvironment.getApplication().getResources()
					.getResourceEntryName(InfoPointManager.getImageResource(type)));
		}
	}

	/**
	 * Key 800900 finds 二校门 with its page and audio, while the longer 8009000 finds nothing.
	 */
	@Test
	public void pointsAreKeyedByTheirXAndY() {
		PointInfoDTO gate = PointInfoManager.getInstance().getMapInfo().get("800900");
		assertEquals("二校门", gate.title);
		assertEquals("gate.html", gate.url);
		assertEquals("gate.wav", gate.audio);
		assertNull(PointInfoManager.getInstance().getMapInfo().get("8009000"));
	}
}
