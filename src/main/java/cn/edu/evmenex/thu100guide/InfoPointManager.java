/*
 * Singleton that loads the map size and the list of information points from an XML asset once,
 * when the instance is created. Each point keeps its original map position and can be rescaled to
 * a displayed map size. Points typed as attractions are also kept in their own list, which is
 * split into groups by index ranges from a resource array. Lookups include a text search over
 * attractions and a filter by level and type bit mask.
 */
package cn.edu.evmenex.thu100guide;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/*
 * All InfoPoints should be managed centrally.
 */
public class InfoPointManager {

    /**
     * Null until createInstance runs; getInstance returns it as is.
     */
    private static InfoPointManager INSTANCE;

    private ArrayList<InfoPoint> allPoints = new ArrayList<InfoPoint>();
    private ArrayList<InfoPoint> attractions = new ArrayList<InfoPoint>();
    private ArrayList<List<InfoPoint>> attractionGroups = new ArrayList<List<InfoPoint>>();
    private AnyView.Size mapSize = new AnyView.Size();
    /**
     * Numbers points in document order, but only points with an index element consume a number.
     */
    private int infoPointCount = 0;
	

    // types
    public static final int INFOPOINT_TYPE_ATTRACTION   = 0;//景点
    public static final int INFOPOINT_TYPE_STORE        = 1;//商店
    public static final int INFOPOINT_TYPE_RESTROOM     = 2;//卫生间
    public static final int INFOPOINT_TYPE_BROADCAST    = 3;//广播站
    public static final int INFOPOINT_TYPE_COFFEE       = 4;//午餐
    public static final int INFOPOINT_TYPE_DINER        = 5;//晚餐
    public static final int INFOPOINT_TYPE_FIRSTAID     = 6;//医护站
    
    /**
     * The value 6 is used as a bit mask in search, where 6 is binary 110 and selects types 1 and 2
     * (store and restroom).
     */
    public static final int INFOPOINT_TYPE_PERMANENT    = 6;

    public static final int INFOPOINT_TYPE_INFOCENTER   = 7;
    public static final int INFOPOINT_TYPE_POLICE       = 8;
    public static final int INFOPOINT_TYPE_TICKET       = 9;

    /**
     * Matches the ten entries of the image table below.
     */
    public static final int INFOPOINT_TYPE_COUNT        = 10;
    
    /*
     * Utility routine by which type of infopoint retrieves the corresponding image resource
     */
    public static int getImageResource(int type) {
        // Ordered by type value, so type must be between 0 and INFOPOINT_TYPE_COUNT - 1; any other
        // value throws ArrayIndexOutOfBoundsException.
        final int[] infoPointImages = {

                R.drawable.infor_attract,
                R.drawable.infor_store, 
                R.drawable.infor_restroom,
                R.drawable.infor_broadcast,
                R.drawable.infor_coffee,
                R.drawable.infor_diner,
                R.drawable.infor_firstaid,
                R.drawable.infor_infocenter,
                R.drawable.infor_police,
                R.drawable.infor_ticket
                
        };
        return infoPointImages[type];
    }

	public static InfoPointManager getInstance() {
		return INSTANCE;
	}
	
	public static InfoPointManager createInstance(Context context, String xmlFile) {
		
		// Only the first call's context and file are used; later calls return the existing
		// instance.
		if(INSTANCE==null) INSTANCE = new InfoPointManager(context, xmlFile);
		return INSTANCE;
	}

	// reads the map size and the info points from an XML file in the assets
	 private void readXml(Context context, String xmlFile) throws XmlPullParserException, IOException {

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespaces enabled, getAttributeValue(null, name) matches attributes that have no
		// prefix.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		
		InputStream stream = context.getAssets().open(xmlFile);
		try {
			xpp.setInput(stream, null);
			
			// Scans the whole document. The map and inforpoints sections are read by their
			// helpers, which return with the parser on the section's end tag.
			for(int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				
				switch (event) {
					case XmlPullParser.START_TAG:
						
						if (xpp.getName().equals("map")) {
							readMap(xpp);
						} else if (xpp.getName().equals("inforpoints")) {
							readInfoPoints(xpp);
						}
						break;
				}
			}
		} finally {
			stream.close();
		}
	}
	 
	private void readMap(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// A missing or non-numeric attribute makes parseInt throw NumberFormatException, which the
		// constructor does not catch.
		int w = Integer.parseInt(xpp.getAttributeValue(null, "width"));
		int h = Integer.parseInt(xpp.getAttributeValue(null, "height"));
		mapSize.width = w;
		mapSize.height = h;
		
		// Skips everything up to the closing map tag.
		for (int event= xpp.next(); event != XmlPullParser.END_TAG || !xpp.getName().equals("map"); event = xpp.next()) {
			// eat other stuff
		}
	}
	

	private void readInfoPoints(XmlPullParser xpp) throws XmlPullParserException, IOException {
	
		for (int event = xpp.next(); event != XmlPullParser.END_TAG || !xpp.getName().equals("inforpoints"); event = xpp.next()) {
			// Only point elements are read; other elements in the section are passed over.
			if (event == XmlPullParser.START_TAG && xpp.getName().equals("point")) {
				readInfoPoint(xpp);
			}
		}
	}
	
	private void readInfoPoint(XmlPullParser xpp) throws XmlPullParserException, IOException {

		InfoPoint infoPoint = new InfoPoint();
        
		infoPoint.origLoc.x = Integer.parseInt(xpp.getAttributeValue(null, "x"));  
		infoPoint.origLoc.y = Integer.parseInt(xpp.getAttributeValue(null, "y"));
		
		// nextText reads the child's text and leaves the parser on its end tag, so this loop moves
		// on to the next child. A child with nested elements makes nextText throw.
		for (int event = xpp.next(); event != XmlPullParser.END_TAG || !xpp.getName().equals("point"); event = xpp.next()) {
			if (event == XmlPullParser.START_TAG) {
				
			    String name = xpp.getName();
			    String value = xpp.nextText();
			    
				if (name.equals("index")) {
					// The element's text is ignored; the point gets the next sequential number
					// instead, for example 0 for the first point that has an index.
					infoPoint.index = infoPointCount++;
				} else if (name.equals("name")) {
                    infoPoint.name = value;
				} else if (name.equals("keyword")) {
                    infoPoint.keyword = value;
				} else if (name.equals("level")) {
				    infoPoint.level = Integer.parseInt(value);
				} else if (name.equals("desc")) {
					infoPoint.desc = value;
		        } else if (name.equals("audio")) {
		            infoPoint.audio = filterAudio(value);
		        } else if (name.equals("type")){
                    // An unknown or missing type keeps the default 0, which counts the point as an
                    // attraction.
                    if (value.equals("attract")) {
                        infoPoint.type = INFOPOINT_TYPE_ATTRACTION;
                    } else if (value.equals("broadcast")) {
                        infoPoint.type = INFOPOINT_TYPE_BROADCAST;
                    } else if (value.equals("coffee")) {
                        infoPoint.type = INFOPOINT_TYPE_COFFEE;
                    } else if (value.equals("diner")) {
                        infoPoint.type = INFOPOINT_TYPE_DINER;
                    } else if (value.equals("firstaid")) {
                        infoPoint.type = INFOPOINT_TYPE_FIRSTAID;
                    } else if (value.equals("infor")) {
                        infoPoint.type = INFOPOINT_TYPE_INFOCENTER;
                    } else if (value.equals("police")) {
                        infoPoint.type = INFOPOINT_TYPE_POLICE;
                    } else if (value.equals("restroom")) {
                        infoPoint.type = INFOPOINT_TYPE_RESTROOM;
                    } else if (value.equals("store")) {
                        infoPoint.type = INFOPOINT_TYPE_STORE;
                    } else if (value.equals("ticket")) {
                        infoPoint.type = INFOPOINT_TYPE_TICKET;
                    }
                }
			}
		}
		allPoints.add(infoPoint);
		if (infoPoint.type == INFOPOINT_TYPE_ATTRACTION) {
		    attractions.add(infoPoint);
		}
	}	
	
	private String filterAudio(String audio) {
	    // When audio is not supported every point's audio is null, which the map layer treats as
	    // having no audio.
	    return MapApplication.supportAudio ? audio : null;
	}

	/**
	 * Inner class, so relocate reads the enclosing manager's mapSize.
	 */
	class InfoPoint {
		String name;
		String audio;
		int index;
		String desc;
		int level;
		int type;
		String keyword;
	    Point curLoc = new Point();
	    Point origLoc = new Point();
	    ImageView view = null;
		
	    @Override
	    public String toString() {
	        return name;
	    }
	    
	    public void relocate(AnyView.Size scaledMapSize) {
	        // For example width 1000 over a map 2000 wide gives 0.5, and origLoc (301, 40) becomes
	        // (151, 20), since Math.round rounds 150.5 up.
	        float scale = ((float)scaledMapSize.width) / mapSize.width;
	        curLoc.x = Math.round(origLoc.x * scale);
	        curLoc.y = Math.round(origLoc.y * scale);
	    }
	    
	}

    public AnyView.Size getMapSize() {
        return mapSize;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<InfoPoint> getAll() {
        return allPoints;
    }
	
	public ArrayList<InfoPoint> search(String s) {
	    
	    ArrayList<InfoPoint> result = new ArrayList<InfoPoint>();

        // An empty query returns the attractions list itself, so changes to the result change the
        // manager's list.
        if (s == null || s.equals("")) {
            result = attractions;
        } else {
            // Case-insensitive substring match on keyword or name.
            s = s.toLowerCase();
            for (InfoPoint p : attractions) {
                if (p.keyword.toLowerCase().contains(s) || p.name.toLowerCase().contains(s)) {
                    result.add(p);
                }
            }
        }
        return result;
    }
	
	public ArrayList<InfoPoint> search(int level, int type) {
        
        ArrayList<InfoPoint> result = new ArrayList<InfoPoint>();
        // type is a bit mask of point types; the permanent bits are always included
        type |= INFOPOINT_TYPE_PERMANENT;
        for (InfoPoint p : allPoints) {
            // Level is inclusive. Bit n of the mask selects type n, so a mask of 1 (attractions)
            // becomes 7 and matches types 0, 1 and 2.
            if (p.level<=level && ((1<<p.type)&type)!=0) {
                result.add(p);
            }
        }
        return result;
    }
    

    public InfoPoint get(int locationPointId) {
        // Indexed by load order in allPoints.
        return allPoints.get(locationPointId);
    }

    public List<InfoPoint> attractionGroup(int i) {
        return attractionGroups.get(i);
    }

    private InfoPointManager(Context context, String xmlFile) {

        try {
            readXml(context, xmlFile);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int[] attractionGroupsRange = context.getResources().getIntArray(R.array.attraction_groups_range);
        // The array holds inclusive start and end pairs, for example {0, 4, 5, 9} gives
        // attractions 0 to 4 and 5 to 9. Each group is a subList view backed by attractions.
        for (int i = 0; i < attractionGroupsRange.length; i+=2) {
            attractionGroups.add(attractions.subList(attractionGroupsRange[i], attractionGroupsRange[i+1]+1));
        }
    }
}
