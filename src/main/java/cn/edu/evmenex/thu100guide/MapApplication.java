/*
 * Keeps process-wide state in static fields: a reference to itself for building intents, the
 * optional audio controller, the point managers, the current map view and the pending point key.
 * onCreate sets these up before any screen uses them and starts the agenda background service.
 * Static helpers build explicit intents from short class names inside the app package, open the
 * shared preference file and derive asset paths from the resource directory. A configuration
 * change clears the pending point and refreshes point data and the map view.
 */
package cn.edu.evmenex.thu100guide;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

import cn.edu.evmenex.thu100guide.agenda.AgendaActivity;
import cn.edu.evmenex.thu100guide.agenda.AgendaBackgroundService;

import java.util.List;
import java.util.Locale;

public class MapApplication extends Application {

	/**
	 * Name of the preference file opened by getSharedPreferences, followed by the keys stored in
	 * it.
	 */
	static final String PREF_FILE = "map_prefs";

	static final String PREF_TRIP_MODE = "trip_mode";

	static final String PREF_ZOOM_BTN_FLAG = "zoom_btn";

	static final String PREF_INFOPOINT_TYPE = "infopoint_type";

	static final String EXTRA_TITLE = "cn.edu.evmenex.thu100guide.extra_title";
	static final String EXTRA_HTML = "cn.edu.evmenex.thu100guide.extra_html";
	static final String EXTRA_AUDIO = "cn.edu.evmenex.thu100guide.extra_audio";
	static final String EXTRA_ATTRACTION_GROUP = "cn.edu.evmenex.thu100guide.extra_attraction_group";
	static final String EXTRA_DESTINATION_INDEX = "cn.edu.evmenex.thu100guide.extra_destination_index";

	static final String EXTRA_SELECTED_POINTKEY = "cn.edu.evmenex.thu100guide.selected_point_key";
	static final String EXTRA_POINTKEY = "cn.edu.evmenex.thu100guide.point_key";

	static final int DEFAULT_INFOPOINT_TYPE = 7;

	static final String ACTION_REFRESH = "cn.edu.evmenex.thu100guide.action_refresh";
	
	static final String ACTION_LOCATE = "cn.edu.evmenex.thu100guide.action_locate";

	/**
	 * Keeps its leading and trailing slashes, which getResourceBaseUrl and
	 * getResourceFolderInAssets rely on.
	 */
	static String RES_DIRECTORY_ON_EXTERNAL_STORAGE = "/thu100guideres/";

	/**
	 * Set in onCreate; the static intent and preference helpers dereference it, so they work only
	 * after that.
	 */
	private static Application SELF;

	static boolean supportAudio;

	static AudioController AUDIO_CONTROLLER = null;

	public static PointInfoManager pointInfoManager;
	
	static public MapView currentMapView = null;
	
	/**
	 * Key of the point MapActivity should centre on next; it is set by switchToMap and
	 * MapActivity.onNewIntent and cleared once used.
	 */
	static public String currentPoint = "0";
	
	@Override
	public void onCreate() {
		super.onCreate();
		SELF = this;
		// A nonzero integer resource turns on audio; otherwise AUDIO_CONTROLLER stays null and
		// MapActivity skips attaching it.
		supportAudio = getResources().getInteger(R.integer.supportAudio) != 0;
		if (supportAudio) {
			AUDIO_CONTROLLER = AudioController.createInstance(this);
		}
		pointInfoManager = PointInfoManager.createInstance(this);
		InfoPointManager.createInstance(this, "infopoints.xml");
		Resources res = Resources.getSystem();
		Configuration cfg = res.getConfiguration();
		Locale l = cfg.locale;
		if (l.getLanguage().equalsIgnoreCase("zh")) {
			RES_DIRECTORY_ON_EXTERNAL_STORAGE = "/thu100guideres/";
		}
		
		Intent intent = new Intent(this, AgendaBackgroundService.class);
		startService(intent);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		AudioController.getInstance().release();
	}

	public static Intent createIntent(String shortClassName) {
		Intent intent = new Intent();
		// The class is resolved inside the app package, for example "<package>.SettingActivity".
		intent.setClassName(SELF.getPackageName(), SELF.getPackageName() + "." + shortClassName);
		return intent;
	}

	public static Intent createWebIntent(String title, String html, String audio, String pointKey) {
		Intent intent = new Intent();
		intent.setClassName(SELF.getPackageName(), SELF.getPackageName() + ".WebActivity");
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_HTML, html);
		intent.putExtra(EXTRA_AUDIO, audio);
		intent.putExtra(EXTRA_POINTKEY, pointKey);
		return intent;
	}

	public static boolean isIntentAvailable(Context context, String action) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity accepts the action under MATCH_DEFAULT_ONLY.
		return list.size() > 0;
	}

	public static SharedPreferences getSharedPreferences() {
		return SELF.getSharedPreferences(PREF_FILE ,Context.MODE_PRIVATE);
	}

	public static String getResourceBaseUrl() {
		return "file:///android_asset" + RES_DIRECTORY_ON_EXTERNAL_STORAGE;
	}

	public static String getResourceFolderInAssets() {
		// Drops the leading slash, giving "thu100guideres/", the relative form that asset paths
		// use.
		return RES_DIRECTORY_ON_EXTERNAL_STORAGE.substring(1);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Locale l = newConfig.locale;
		// Clears the pending point so the next focus change in MapActivity does not centre on a
		// point chosen before the change.
		currentPoint = "";
		if (l.getLanguage().equalsIgnoreCase("zh")) {
			RES_DIRECTORY_ON_EXTERNAL_STORAGE = "/thu100guideres/";
		} else {
			RES_DIRECTORY_ON_EXTERNAL_STORAGE = "/thu100guideres/";
		}
		// Reads the singleton again and reloads its data for the new configuration.
		pointInfoManager = PointInfoManager.getInstance();
		if (pointInfoManager != null) {
			pointInfoManager.refresh(this);
		}
		if (currentMapView != null) {
			currentMapView.refresh();
		}
	}

	public void switchToAgenda(final Context context, final String destination){
		Intent intent = new Intent(context, AgendaActivity.class);
		context.startActivity(intent);
	}

	public void switchToAgenda(final Context context){
		switchToAgenda(context, null);
	}

	/**
	 * Stores the point id as the pending key; MapActivity centres on it when its window next gains
	 * focus.
	 */
	public void switchToMap(final Context context, final String pointId){
		currentPoint = pointId;
		Intent intent = new Intent(context, MapActivity.class);
		context.startActivity(intent);
	}
	public void switchToMap(final Context context){
		switchToMap(context, null);
	}
}
