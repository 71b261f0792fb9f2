package cn.edu.evmenex.thu100guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the tests: waiting for background work, and the screen an activity opened. */
final class AppTesting {
	private AppTesting() {
	}

	/** Runs the main looper until the condition holds, as the phone's UI thread would. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** The intent of the next activity that the given one started, checked against its class. */
	static Intent nextStarted(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			fail("no activity started, expected " + expected.getSimpleName());
		}
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * The shared audio controller outlives the activities of earlier tests, which end without
	 * pausing: detach it from them as their pause would have.
	 */
	static void detachSharedAudio() {
		MapApplication.AUDIO_CONTROLLER.pause();
		ViewGroup parent = (ViewGroup) MapApplication.AUDIO_CONTROLLER.getParent();
		if (parent != null) {
			parent.removeView(MapApplication.AUDIO_CONTROLLER);
		}
	}

	/** Opens the map as a user does: Guide on the Home screen, then the map window gains focus. */
	static ActivityController<MapActivity> openMapFromHome() {
		detachSharedAudio();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class,
				clickOpens(home, home.findViewById(R.id.imagebutton_guide), MapActivity.class)).setup();
		map.windowFocusChanged(true);
		return map;
	}

	/** The map's own button that shows the given drawable. */
	static View mapButton(MapActivity map, int drawable) {
		ViewGroup root = map.findViewById(R.id.mapRoot);
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof ImageView && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == drawable) {
				return child;
			}
		}
		throw new AssertionError("no map button");
	}

	/** The map's layer of pins and prompt, which MapActivity adds just above the map view. */
	static InfoPointLayer pinLayer(MapActivity map) {
		return (InfoPointLayer) ((ViewGroup) map.findViewById(R.id.mapRoot)).getChildAt(1);
	}

	/** The points whose pins (and location marker) the map draws. */
	static List<PointInfoDTO> pins(MapActivity map) {
		InfoPointLayer layer = pinLayer(map);
		List<PointInfoDTO> pins = new ArrayList<PointInfoDTO>();
		for (int i = 0; i < layer.getChildCount(); i++) {
			if (layer.getChildAt(i).getTag() instanceof PointInfoDTO) {
				pins.add((PointInfoDTO) layer.getChildAt(i).getTag());
			}
		}
		return pins;
	}

	/** The titles of the points whose pins are drawn. */
	static List<String> pinTitles(MapActivity map) {
		List<String> titles = new ArrayList<String>();
		for (PointInfoDTO p : pins(map)) {
			if (p.type != PointInfoManager.INFOPOINT_TYPE_LOCATION) {
				titles.add(p.title);
			}
		}
		return titles;
	}

	/** The pin of the point with that title, which the test taps. */
	static View pin(MapActivity map, String title) {
		for (PointInfoDTO p : pins(map)) {
			if (title.equals(p.title)) {
				return p.view;
			}
		}
		throw new AssertionError("no pin for " + title);
	}

	/** The text of the view with that id in each row of the list, as the agenda list shows it. */
	static List<String> rows(Activity screen, int viewId) {
		ListView list = screen.findViewById(R.id.agendaListView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(viewId)).getText().toString());
		}
		return rows;
	}

	/** Clicks the view and checks that it opened the given screen; returns that screen's intent. */
	static Intent clickOpens(Activity from, View view, Class<?> screen) {
		view.performClick();
		return nextStarted(from, screen);
	}

	/** The map shows the prompt of the point with that title and has centred the point across. */
	static void assertCentredOn(MapActivity map, String title) {
		assertEquals(title, ((TextView) pinLayer(map).findViewById(R.id.prompt_name)).getText().toString());
		PointInfoDTO point = (PointInfoDTO) pin(map, title).getTag();
		MapView mapView = MapApplication.currentMapView;
		assertEquals(point.curLoc.x - mapView.getWidth() / 2, mapView.getScrollX());
	}
}
