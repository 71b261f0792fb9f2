/*
 * Loads campus point data from two asset XML files and serves it filtered by trip mode and point
 * category. loadInfo parses content.xml into infoMap. loadTrip then reads level_buildings.xml and
 * builds one trip map per route from infoMap, so loadInfo must run first. createInstance runs both
 * loads once for the single shared instance, and refresh clears every map and reloads in the same
 * order. Readers pick a trip map by the saved trip mode and filter it with a saved category bit
 * mask.
 */
package cn.edu.evmenex.thu100guide;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class PointInfoManager {
	/**
	 * Stays null until createInstance runs, so getInstance returns null before then.
	 */
	private static PointInfoManager manager = null;
	private String contentXML = "content.xml";
	private String tripXML = "level_buildings.xml";

	/**
	 * All parsed points, keyed by pointX followed by pointY as text; for example, x=12 and y=34
	 * give "1234". The trip maps use the same keys.
	 */
	Map<String, PointInfoDTO> infoMap = new HashMap<String, PointInfoDTO>();

	Map<String, PointInfoDTO> twoTrip = new HashMap<String, PointInfoDTO>();
	Map<String, PointInfoDTO> fourTrip = new HashMap<String, PointInfoDTO>();
	Map<String, PointInfoDTO> sixTrip = new HashMap<String, PointInfoDTO>();

	
	public static final int INFOPOINT_TYPE_ATTRACTION = 0;
	public static final int INFOPOINT_TYPE_DEPARTMENT = 1;
	public static final int INFOPOINT_TYPE_FACILITY = 2;
	/**
	 * loadInfo never assigns this value, but getSpecPointsInfo returns points of this type
	 * whatever mask it is given.
	 */
	public static final int INFOPOINT_TYPE_LOCATION = 5;
	

	private PointInfoManager() {

	}

	/**
	 * Builds and loads the instance only on the first call; later calls ignore ctx and return the
	 * existing instance.
	 */
	public static PointInfoManager createInstance(Context ctx) {
		if (manager == null) {
			manager = new PointInfoManager();
			manager.loadInfo(ctx);
			manager.loadTrip(ctx);
		}
		return manager;
	}

	public static PointInfoManager getInstance() {
		return manager;
	}
	
	/**
	 * The maps are cleared first because makeTripMap only adds entries, so stale points would
	 * otherwise remain.
	 */
	public void refresh(Context ctx) {
		contentXML = "content.xml";
		tripXML = "level_buildings.xml";
		
		
		infoMap.clear();
		twoTrip.clear();
		fourTrip.clear();
		sixTrip.clear();
		loadInfo(ctx);
		loadTrip(ctx);
	}

	public Map<String, PointInfoDTO> getMapInfo() {
		// The trip mode comes from preferences and defaults to 2; any value other than 4 or 6
		// falls back to the mode-2 map.
		int mode = MapApplication.getSharedPreferences().getInt(MapApplication.PREF_TRIP_MODE, 2);
		
		Map<String, PointInfoDTO> curTrip;
		
		switch(mode) {
		case 2:
			curTrip = twoTrip;
			break;
		case 4:
			curTrip = fourTrip;
			break;
		case 6:
			curTrip = sixTrip;
			break;
		default:
			curTrip = twoTrip;
			break;
		}
		return curTrip;
	}

	public ArrayList<PointInfoDTO> getCurrentPoints() {
		// bit mask: 1 = attractions, 2 = departments, 4 = facilities
		int types = MapApplication.getSharedPreferences().getInt(MapApplication.PREF_INFOPOINT_TYPE,
				MapApplication.DEFAULT_INFOPOINT_TYPE);

		return getSpecPointsInfo(types);
	}
	/**
	 * Selects points by bit mask: 1 adds attractions, 2 adds departments and 4 adds facilities,
	 * and location points are always added. For example, types = 5 returns attractions, facilities
	 * and locations.
	 */
	public ArrayList<PointInfoDTO> getSpecPointsInfo(int types) {
		ArrayList<PointInfoDTO> result = new ArrayList<PointInfoDTO>();

		for (Object obj : manager.getMapInfo().keySet()) {
			PointInfoDTO dto = manager.getMapInfo().get(obj);
			if (((types & 1) != 0)
					&& (dto.type == INFOPOINT_TYPE_ATTRACTION)) {
				result.add(dto);
			}
			if (((types & 2) != 0)
					&& (dto.type == INFOPOINT_TYPE_DEPARTMENT)) {
				result.add(dto);
			}
			if (((types & 4) != 0)
					&& (dto.type == INFOPOINT_TYPE_FACILITY)) {
				result.add(dto);
			}
			if (dto.type == INFOPOINT_TYPE_LOCATION) {
				result.add(dto);
			}
		}
		return result;
	}
	
	/**
	 * Each point starts from the x and y attributes of its point tag and is filled from its child
	 * tags until the closing tag stores it. Any exception is printed and stops parsing, and points
	 * already stored stay in place.
	 */
	private void loadInfo(Context ctx) {

		XmlPullParser parser = Xml.newPullParser();
		try {
			InputStream is = ctx.getAssets().open(contentXML);
			parser.setInput(is, "utf-8");
			int type = parser.getEventType();

			PointInfoDTO currentPoint = null;
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if ("point".equalsIgnoreCase(parser.getName())) {
						currentPoint = new PointInfoDTO();
						currentPoint.pointX = Integer.parseInt(parser
								.getAttributeValue(null, "x"));
						currentPoint.pointY = Integer.parseInt(parser
								.getAttributeValue(null, "y"));
					} else if ("latitude".equalsIgnoreCase(parser.getName())) {
						currentPoint.latitude = parser.nextText();
					} else if ("longitude".equalsIgnoreCase(parser.getName())) {
						currentPoint.longitude = parser.nextText();
					} else if ("title".equalsIgnoreCase(parser.getName())) {
						currentPoint.title = parser.nextText();
					} else if ("keyword".equalsIgnoreCase(parser.getName())) {
						currentPoint.keyWord = parser.nextText();
					} else if ("type".equalsIgnoreCase(parser.getName())) {
						String res = parser.nextText();
						// Only these three words set a type; any other text leaves the type
						// unchanged.
						if (res.equals("attract")) {
							currentPoint.type = INFOPOINT_TYPE_ATTRACTION;
						} else if (res.equals("department")) {
							currentPoint.type = INFOPOINT_TYPE_DEPARTMENT;
						} else if (res.equals("facility")) {
							currentPoint.type = INFOPOINT_TYPE_FACILITY;
						}
					} else if ("level".equalsIgnoreCase(parser.getName())) {
						currentPoint.level = Integer.parseInt(parser.nextText());
					} else if ("url".equalsIgnoreCase(parser.getName())) {
						currentPoint.url = parser.nextText();
					} else if ("audio".equalsIgnoreCase(parser.getName())) {
						currentPoint.audio = parser.nextText();
					}
					break;
				case XmlPullParser.END_TAG:
					if ("point".equalsIgnoreCase(parser.getName())) {
						infoMap.put(currentPoint.pointX
								+ String.valueOf(currentPoint.pointY),
								currentPoint);
					}
					break;
				default:
					break;
				}
				type = parser.next();
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one mode's trip map from a comma list of attraction titles, matched ignoring case.
	 * Only the whole string is trimmed, not each entry. Each match is copied with its running
	 * index, except that matches for the last entry get -1; for example, "A,B,C" gives A 0, B 1
	 * and C -1. Copying keeps infoMap unchanged across modes. Non-attractions are shared by
	 * reference, and attractions not in the list are left out.
	 */
	private void makeTripMap(int mode, String roadMap) {
		String[] road = roadMap.trim().split(",");
		
		Map<String, PointInfoDTO> curTrip;
		
		switch(mode) {
		case 2:
			curTrip = twoTrip;
			break;
		case 4:
			curTrip = fourTrip;
			break;
		case 6:
			curTrip = sixTrip;
			break;
		default:
			curTrip = twoTrip;
			break;
		}

		int index = 0;
		int leng = road.length;
		for (int i = 0; i < leng; i++) {
			// The whole infoMap is scanned once per route entry, so non-attraction points are put
			// again under the same key on every pass.
			for (String key : infoMap.keySet()) {
				PointInfoDTO p = infoMap.get(key);
				if (p.type == INFOPOINT_TYPE_ATTRACTION) {
					if (road[i].equalsIgnoreCase(p.title)) {


						if (i == leng - 1) {
							index = -1;
						}
						PointInfoDTO newPoint = new PointInfoDTO();
						newPoint.pointX = p.pointX;
						newPoint.pointY = p.pointY;
						newPoint.audio = p.audio;
						newPoint.keyWord = p.keyWord;
						newPoint.latitude = p.latitude;
						newPoint.level = p.level;
						newPoint.longitude = p.longitude;
						newPoint.title = p.title;
						newPoint.type = p.type;
						newPoint.visitedFlag = p.visitedFlag;
						newPoint.url = p.url;
						newPoint.index = index;
						
						curTrip.put(key, newPoint);
						index++;
					}
				} else {
					curTrip.put(key, p);
				}
			}
		}
	}
	/**
	 * A mode attribute that is missing or not a number throws, which ends the parsing of later
	 * trips; try-with-resources closes the stream.
	 */
	private void loadTrip(Context ctx) {
		XmlPullParser parser = Xml.newPullParser();
		try (InputStream is = ctx.getAssets().open(tripXML)) {
			parser.setInput(is, "utf-8");
			int type = parser.getEventType();

			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					if ("trip".equalsIgnoreCase(parser.getName())) {
						String mode = parser.getAttributeValue(null, "mode");

						String roadMap = parser.nextText();
						makeTripMap(Integer.parseInt(mode), roadMap);
					}
					break;
				default:
					break;
				}
				type = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
