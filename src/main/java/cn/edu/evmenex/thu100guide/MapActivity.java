/*
 * Builds the campus map screen by stacking views in one FrameLayout: a tiled MapView, an
 * info-point overlay linked to it in both directions, zoom, calendar, location and menu buttons,
 * and a sliding menu. Location updates from the best enabled provider become a location point,
 * which loc2pix turns into map pixels before it is drawn on the overlay. Listening starts in
 * onResume and stops in onPause and onDestroy. Requests to centre on a point pass through the
 * static key MapApplication.currentPoint: it is set elsewhere, then looked up in
 * onWindowFocusChanged and cleared once found.
 */
package cn.edu.evmenex.thu100guide;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.edu.evmenex.thu100guide.agenda.AgendaActivity;

public class MapActivity extends SpecActivity {

	private static final String INTENT_EXTRA_CURRENT_POINT = "cn.edu.evmenex.thu100guide.INTENT_EXTRA_CURRENT_POINT";

	private static final int TILE_WIDTH = 256;

	private static final int TILE_HEIGHT = 256;

	/**
	 * Map size in pixels, passed to loadMap and used as the bounds for the on-campus check in the
	 * location button handler.
	 */
	private static final int MAP_WIDTH = 2870;
	private static final int MAP_HEIGHT = 1500;

	/**
	 * Item ids given to Menu.add in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	protected static final int MENU_CALENDAR = 3;

	protected static final int MENU_INTRO = 1;

	protected static final int MENU_POINTLIST = 2;

	protected static final int MENU_SET = 4;

	protected static final int MENU_ABOUT = 5;

	protected static final int MENU_LOCATION = 6;

	private InfoPointLayer infoPointLayer;

	private ZoomButtons zoomButtons;

	private Location curLocation;

	private SlidingMenu menu;

	private ImageView menuButton;
	private ImageView calendarButton;
	private ImageView locationButton;

	private LocationManager locationManager;

	private FrameLayout mapRoot;

	private MapView mapView;

	private String provider;

	private int minTime = 10*1000; // 10s

	private int minDistance = 5; // 5m

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map);

		mapRoot = (FrameLayout)findViewById(R.id.mapRoot);

		// Order matters: the map view must exist before addInfoPointLayer links to it, and
		// initLocationService must run before the provider check below. The menu is added last so
		// that FrameLayout draws it above every other child.
		addMapView();
		addInfoPointLayer();
		infoPointLayer.setAudioButtonVisible(false);
		addZoomButtons();
		addCalendarButton();
		initLocationService();
		if (provider != null) {
			addLocationButton();
		}
		addMenu();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		// A locate request closes the menu and turns the requested point's index into its key.
		// Centring on the requested point happens in onWindowFocusChanged.
		if (MapApplication.ACTION_LOCATE.equals (action)) {
			menu.close();
			// If the intent has no index extra, index 0 is used.
			InfoPointManager.InfoPoint p = InfoPointManager.getInstance().get(intent.getIntExtra(MapApplication.EXTRA_DESTINATION_INDEX, 0));
			// The key is the text of x followed by the text of y, the same form
			// onWindowFocusChanged looks up in the point map.
			MapApplication.currentPoint = p.origLoc.x + String.valueOf(p.origLoc.y);
		}
		else if (MapApplication.ACTION_REFRESH.equals(action)) {
			mapView.refresh();
		}
		
		// Replaces the stored intent so later getIntent calls see this one instead of the intent
		// that first created the activity.
		setIntent(intent);
	}

	private void addMapView() {
		mapView = new MapView(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		);
		mapRoot.addView(mapView, lp);

		// The map is cut into 256 by 256 tiles, and zooming is limited to resolution levels -3
		// through 0.
		mapView.setTileSize(new AnyView.Size(TILE_WIDTH, TILE_HEIGHT));
		mapView.setMaxResolution(0);
		mapView.setMinResolution(-3);
		// Published statically so MapApplication.onConfigurationChanged can refresh this view.
		MapApplication.currentMapView = mapView;
	}

	private void addInfoPointLayer() {
		infoPointLayer = new InfoPointLayer(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		);
		mapRoot.addView(infoPointLayer, lp);
		// The link goes both ways, so the map can redraw the layer and the layer can reach the
		// map.
		mapView.setInfoPointLayer(infoPointLayer);
		infoPointLayer.setMapView(mapView);
	}

	private void addZoomButtons() {
		zoomButtons = new ZoomButtons(this);
		zoomButtons.setOnZoomInClickListener(zoomInListener);
		zoomButtons.setOnZoomOutClickListener(zoomOutListener);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL
		);
		mapRoot.addView(zoomButtons, lp);
	}

	private void addCalendarButton() {
		calendarButton = new ImageView(this);
		calendarButton.setImageResource(R.drawable.calendaricon);
		calendarButton.setOnClickListener(calendarListener);
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.BOTTOM|Gravity.LEFT
		);
		mapRoot.addView(calendarButton, lp);
	}

	private void addLocationButton() {
		locationButton = new ImageView(this);
		locationButton.setImageResource(R.drawable.locationicon);
		locationButton.setOnClickListener(locationButtonListener);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.TOP|Gravity.LEFT
			);
		mapRoot.addView(locationButton, lp);
		
	}

	/**
	 * 初始化 Location provider
	 */
	private void initLocationService() {
		try {
			// Get the location manager
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	
			// Try to find out the best provider
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			// With enabledOnly set to true, null comes back when no enabled provider matches; the
			// loop then asks up to three more times in a row.
			provider = locationManager.getBestProvider(criteria, true);
			if (provider == null) {
				for (int i=0; i<3 && provider==null; ++i) {
					provider = locationManager.getBestProvider(criteria, true);
				}
			}
			if (provider != null) {
				Log.d("MapActivity", "Location provider: " + provider);
				// Each successful run registers the listener, so later calls that reach here
				// register it again.
				locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
			} else {
				Toast.makeText(this, R.string.toast_no_provier, Toast.LENGTH_SHORT).show();
				Log.d("MapActivity", "Location provider: null");
			}
		}
		catch (Exception e) {
			Log.e("MapActivity", "Failed to initilize location service", e);
		}
	}

	private void addMenu() {
		menuButton = new ImageView(this);
		menuButton.setImageResource(R.drawable.menuicon);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.BOTTOM|Gravity.RIGHT
		);
		mapRoot.addView(menuButton, lp);

		menu = new SlidingMenu(this, menuButton);

		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT,
			Gravity.CENTER
		);
		mapRoot.addView(menu, lp1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu phoneMenu){
		phoneMenu.add(0, MENU_INTRO, 0, R.string.phonemenu_thu_intro);
		phoneMenu.add(0, MENU_POINTLIST, 0, R.string.phonemenu_pointlist);
		phoneMenu.add(0, MENU_CALENDAR, 0, R.string.phonemenu_calendar);
		phoneMenu.add(0, MENU_SET, 0, R.string.phonemenu_set);
		phoneMenu.add(0, MENU_ABOUT, 0, R.string.phonemenu_about);

		// Returns the superclass result; the five items are added before it runs.
		return super.onCreateOptionsMenu(phoneMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		Intent intent;
		switch (item.getItemId()) {
			case MENU_INTRO: {
				intent = MapApplication.createWebIntent(
					getResources().getString(R.string.title_thu_intro),
					getResources().getString(R.string.html_thu_intro),
					getResources().getString(R.string.audio_thu_intro),
					"0"
				);
				startActivity(intent);
			}
			break;
			case MENU_POINTLIST: {
				// createIntent resolves the short name inside the app package, for example
				// "<package>.PointListActivity".
				final String pointListActivityName = "PointListActivity";
				intent = MapApplication.createIntent(pointListActivityName);
				startActivity(intent);
			}
			break;
			case MENU_SET: {
				final String settingActivityName = "SettingActivity";
				intent = MapApplication.createIntent(settingActivityName);
				startActivity(intent);
			}
			break;
			case MENU_CALENDAR: {
				intent = new Intent(this, AgendaActivity.class);
				startActivity(intent);
			}
			break;
			case MENU_ABOUT: {
				final String aboutActivityName = "AboutActivity";
				intent = MapApplication.createIntent(aboutActivityName);
				startActivity(intent);
			}
			break;
		}
		// The superclass result is returned even after an item was handled here.
		return super.onOptionsItemSelected(item);
	}

	private View.OnClickListener calendarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MapActivity.this, AgendaActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener locationButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Retries setup up to three times while provider is still null, logging each attempt.
			if (provider == null) {
				for (int i=0; i<3 && (provider==null); ++i) {
					Log.d("MapActivity", "provider is null, try the "+i+"th time.");
					initLocationService();
				}
			}
			if (provider != null) {
				// getLastKnownLocation can return null when the provider has no cached fix, which
				// leads to the "not found" toast below.
				curLocation = locationManager.getLastKnownLocation(provider);
			} else {
				Log.d("MapActivity", "Falied to init provider!");
			}
			if (curLocation != null) {
				Log.d("MapActivity", "Current Loc: " + curLocation.getLatitude() + ", " + curLocation.getLongitude());
				double lat = curLocation.getLatitude();
				double lng = curLocation.getLongitude();
				PointInfoDTO point = new PointInfoDTO();
				point.type = PointInfoManager.INFOPOINT_TYPE_LOCATION;
				point.latitude = Double.toString(lat);
				point.longitude = Double.toString(lng);
				// Converts the latitude and longitude strings into pixel coordinates stored in
				// pointX and pointY on the same object.
				point.loc2pix(point);
				
				infoPointLayer.setLocationPoint(point);
				mapView.refreshInfoPointLayer();
				// The point is drawn even when outside the map, but the view is only centred on it
				// when it lies within 0..2870 by 0..1500 inclusive; for example, pointX 3000 gives
				// the toast instead.
				if (point.pointX < 0 || point.pointX > MAP_WIDTH
					|| point.pointY < 0 || point.pointY > MAP_HEIGHT) {
					Toast.makeText(MapActivity.this, "Location Service can ONLY be used inside Tsinghua Campus.", Toast.LENGTH_SHORT).show();
				} else {
					infoPointLayer.setCenterOn();
				}
			} else {
				Toast.makeText(MapActivity.this, "Location Data NOT FOUND!", Toast.LENGTH_SHORT).show();
				Log.d("MapActivity", "Current Loc NULL");
			}
		}
	};

	/**
	 *用于location资源监听 
	 */
	public final LocationListener locationListener = new LocationListener(){
		public void onLocationChanged(Location location) {
			updateLocation(location);
		}
		public void onProviderDisabled(String arg0) {
			Toast.makeText(MapActivity.this, "GPS Required!", Toast.LENGTH_SHORT).show();
		}
		public void onProviderEnabled(String arg0) {
		}
		public void onStatusChanged(String provider, int status, Bundle extras) { }
	};

	/**
	 * Same conversion as the location button, but with no bounds check and no centring, so the
	 * view stays where the user left it.
	 */
	private void updateLocation(Location location) {
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			PointInfoDTO point = new PointInfoDTO();
			point.type = PointInfoManager.INFOPOINT_TYPE_LOCATION;
			point.latitude = Double.toString(lat);
			point.longitude = Double.toString(lng);
			point.loc2pix(point);
			
			infoPointLayer.setLocationPoint(point);
			mapView.refreshInfoPointLayer();
		} else {
			Toast.makeText(MapActivity.this, "Location Data NOT FOUND!", Toast.LENGTH_SHORT).show();
			Log.d("MapActivity", "GPS data NOT FOUND!");
		}
	}

	private View.OnClickListener zoomInListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mapView.zoomIn();
		}
	};

	private View.OnClickListener zoomOutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mapView.zoomOut();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Stop listening to GPS changes
		locationManager.removeUpdates(locationListener);

		if (MapApplication.AUDIO_CONTROLLER != null) {
			// Detached here because onResume adds the same shared view again, and Android throws
			// an exception when adding a view that still has a parent.
			mapRoot.removeView(MapApplication.AUDIO_CONTROLLER);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listen to GPS changes
		if (provider != null){
			locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
		} else {
			// If no provider was found earlier, setup is retried on every resume.
			initLocationService();
			if (provider != null) {
				locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
			}
		}

		if (MapApplication.AUDIO_CONTROLLER != null) {
			AudioController c = MapApplication.AUDIO_CONTROLLER;
			mapRoot.addView(c, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT
			));
			// Attached to the layout first, then closed.
			c.close();
		}
	}

	@Override
	protected void onDestroy() {
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The map is loaded and refreshed each time the window gains focus, which also picks
			// up changes made while another screen was shown.
			mapView.loadMap("map", new AnyView.Size(MAP_WIDTH, MAP_HEIGHT));
			mapView.refresh();
			mapView.refreshInfoPointLayer();
			String pointKey = MapApplication.currentPoint;
			// A key set by onNewIntent or switchToMap is consumed here: the map centres on the
			// point and the key is cleared. A key with no matching point is left as it is.
			PointInfoDTO point = PointInfoManager.getInstance().getMapInfo().get(pointKey);
			if (point != null) {
				mapView.locate(point);
				MapApplication.currentPoint = null;
			}
		}
	}

	public static AnyView.Size getMapSize() {
		return new AnyView.Size(MAP_WIDTH, MAP_HEIGHT);
	}

}
