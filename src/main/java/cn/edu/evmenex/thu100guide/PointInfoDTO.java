/*
 * Holds one point of interest: its base pixel position, the position scaled for the current zoom,
 * its type, index and level, descriptive strings, a visited flag and its pin view. createView
 * inflates the pin and picks its background by type, setScale derives curLoc, and loc2pix converts
 * a point's latitude and longitude strings into base pixel coordinates.
 */
package cn.edu.evmenex.thu100guide;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.widget.TextView;

public class PointInfoDTO {

	/**
	 * curLoc is pointX and pointY scaled by setScale; MapView centres on it.
	 */
	public Point curLoc = new Point();

	public int pointX;
	public int pointY;

	public int type;
	public int index;
	public int level;

	public String title;
	public String latitude;
	public String longitude;
	public String keyWord;
	public String url;
	public String audio;

	/* 是包含内容的景区是否已参观 */
	public boolean visitedFlag = false;

	public TextView view;

	@Override
	public String toString() {
		return title;
	}

	public void setScale(float scale) {
		// Math.round rounds halves up: pointX 101 at scale 0.5 gives 51.
		curLoc.x = Math.round(pointX * scale);
		curLoc.y = Math.round(pointY * scale);
	}

	private int getImageResource(int type) {
		// Types 0 to 3 share one pin background, 4 and 5 have their own; any other type throws
		// ArrayIndexOutOfBoundsException.
		final int[] pinPointID = new int[] { R.drawable.poiattractbg, R.drawable.poiattractbg, R.drawable.poiattractbg,
				R.drawable.poiattractbg, R.drawable.ticket, R.drawable.userlocation };

		return pinPointID[type];
	}

	public void createView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		view = (TextView) inflater.inflate(R.layout.map_pin_point, null);

		// Both branches set the type's background and empty text; attractions also pass through
		// setVisited.
		if (PointInfoManager.INFOPOINT_TYPE_ATTRACTION == type) {
			view.setBackgroundResource(getImageResource(type));

			setVisited(visitedFlag);
			view.setText("");
		} else {
			view.setText("");
			view.setBackgroundResource(getImageResource(type));
		}

	}

	public void synVisitedStatus() {
		setVisited(visitedFlag);
	}

	public void setVisited(boolean flag) {
		if (PointInfoManager.INFOPOINT_TYPE_ATTRACTION == type) {
			// The flag changes only for attractions whose index is neither -1 nor 0; otherwise it
			// keeps its value.
			if ((-1 != index) && (0 != index)) {
				visitedFlag = flag;
			}
		}
	}

	/**
	 * Writes into the given point, not this one. Longitude and latitude are parsed and scaled by
	 * 1e9, then each is mapped linearly: longitude to tmp_y, the intercept of a line of slope k_1,
	 * and latitude to tmp_x, where a line of slope k_2 crosses y = 0. P_x and P_y are where these
	 * two lines meet, rounded into pointX and pointY. Strings that do not parse throw
	 * NumberFormatException.
	 */
	public void loc2pix(PointInfoDTO point) {

		double P_lng = Double.parseDouble(point.longitude) * 1000000000;
		double P_lat = Double.parseDouble(point.latitude) * 1000000000;

		final double k_1 = 0.6078595317725752;
		final double k_2 = -0.6294117647058823;

		final double Left_x = (2094 * k_2 - 1473) / k_2;

		final double Right_x = (898 * k_2 - 746) / k_2;

		final double Top_y = 1045 - 2774 * k_1;

		final double Bottom_y = 1473 - 2094 * k_1;

		double tmp_y = Top_y - (Top_y - Bottom_y) * (116326425000.0 - P_lng) / 9817000;

		double tmp_x = Right_x - (Right_x - Left_x) * (40004727000.0 - P_lat) / 12643000;

		double P_x = (-k_2 * tmp_x - tmp_y) / (k_1 - k_2);

		double P_y = k_1 * (-k_2 * tmp_x - tmp_y) / (k_1 - k_2) + tmp_y;

		point.pointX = (int) Math.round(P_x);
		point.pointY = (int) Math.round(P_y);
	}

}
