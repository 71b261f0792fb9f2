/*
 * Robolectric tests that drive the map screen opened from home through its menus, buttons, point
 * prompts, audio panel, web pages and location button. They check which screens get started and
 * the state of the shared audio controller and map view. Each test opens the map with
 * AppTesting.openMapFromHome and reads its views through that class's helpers. The @Before method
 * must run first: it fixes the length of every sound and grants the location permissions. Audio
 * times are checked by idling the main looper for set durations, and location by feeding fixes to
 * the shadow location manager.
 */
package cn.edu.evmenex.thu100guide;

import static cn.edu.evmenex.thu100guide.AppTesting.clickOpens;
import static cn.edu.evmenex.thu100guide.AppTesting.mapButton;
import static cn.edu.evmenex.thu100guide.AppTesting.nextStarted;
import static cn.edu.evmenex.thu100guide.AppTesting.openMapFromHome;
import static cn.edu.evmenex.thu100guide.AppTesting.pin;
import static cn.edu.evmenex.thu100guide.AppTesting.pinLayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.edu.evmenex.thu100guide.agenda.AgendaActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FromTheMapTest {

	/**
	 * Runs before every test. The 180000 ms length is what the audio panel later shows as an end
	 * time of 03:00.
	 */
	@Before
	public void phone() {
		// the phone's player knows each asset sound as three minutes long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// Granting both fine and coarse location lets the map use its location code without a
		// runtime permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/**
	 * The sliding menu starts GONE, and each click on the menu icon flips it between VISIBLE and
	 * GONE.
	 */
	@Test
	public void menuButtonTogglesTheSlidingMenuWhoseItemsOpenTheirScreensAndHideIt() {
		MapActivity map = openMapFromHome().get();
		View menuButton = mapButton(map, R.drawable.menuicon);
		View content = map.findViewById(R.id.menuContent);
		assertEquals(View.GONE, content.getVisibility());
		menuButton.performClick();
		assertEquals(View.VISIBLE, content.getVisibility());
		menuButton.performClick();
		assertEquals(View.GONE, content.getVisibility());

		// Entries pair up by index: items[i] should start screens[i]. The guide and transport
		// items both open WebActivity and differ only in the page they pass.
		int[] items = {R.id.menuSettingItem, R.id.menuPoiItem, R.id.menuHelpItem, R.id.menuGuideItem, R.id.menuTransportItem};
		Class<?>[] screens = {SettingActivity.class, PointListActivity.class, HelpInfoActivity.class, WebActivity.class, WebActivity.class};
		for (int i = 0; i < items.length; i++) {
			// The menu is opened before each item because, as the loop checks, picking an item
			// hides the menu again.
			menuButton.performClick();
			clickOpens(map, map.findViewById(items[i]), screens[i]);
			assertEquals(View.GONE, content.getVisibility());
		}
		menuButton.performClick();
		map.findViewById(R.id.menuTransportItem).performClick();
		// Clicking the transport item once more picks out its page, since clickOpens only checks
		// the screen class.
		assertEquals("transport.html", shadowOf(map).getNextStartedActivity().getStringExtra(MapApplication.EXTRA_HTML));

		menuButton.performClick();
		map.findViewById(R.id.close_icon).performClick();
		assertEquals(View.GONE, content.getVisibility());
	}

	/**
	 * Every options-menu id starts its own screen, and the intro entry passes intro.html. The
	 * calendar icon on the map reaches the same agenda screen as MENU_CALENDAR.
	 */
	@Test
	public void optionsMenuAndCalendarButtonOpenTheirScreens() {
		MapActivity map = openMapFromHome().get();
		shadowOf(map).clickMenuItem(MapActivity.MENU_INTRO);
		assertEquals("intro.html", nextStarted(map, WebActivity.class).getStringExtra(MapApplication.EXTRA_HTML));
		shadowOf(map).clickMenuItem(MapActivity.MENU_POINTLIST);
		nextStarted(map, PointListActivity.class);
		shadowOf(map).clickMenuItem(MapActivity.MENU_CALENDAR);
		nextStarted(map, AgendaActivity.class);
		shadowOf(map).clickMenuItem(MapActivity.MENU_SET);
		nextStarted(map, SettingActivity.class);
		shadowOf(map).clickMenuItem(MapActivity.MENU_ABOUT);
		nextStarted(map, AboutActivity.class);
		clickOpens(map, mapButton(map, R.drawable.calendaricon), AgendaActivity.class);
	}

	/** Taps the point's pin, then the play button of the prompt that it shows. */
	private static void playFromPrompt(MapActivity map, String title) {
		pin(map, title).performClick();
		pinLayer(map).findViewById(R.id.prompt_pause).performClick();
	}

	/**
	 * Returns the resource id the prompt's play/pause drawable was created from, so tests can
	 * compare it with R.drawable.prompt_play or prompt_pause.
	 */
	private static int promptIcon(MapActivity map) {
		return shadowOf(((ImageView) pinLayer(map).findViewById(R.id.prompt_pause)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A tap on the pin loads the point's audio into the shared controller. While it plays, the
	 * prompt shows the pause icon; a second tap pauses it and brings back the play icon.
	 */
	@Test
	public void promptPlayTogglesThePointsAudioAndDetailOpensItsPage() {
		MapActivity map = openMapFromHome().get();
		AudioController audio = MapApplication.AUDIO_CONTROLLER;
		playFromPrompt(map, "大礼堂");
		assertEquals("auditorium.wav", audio.getAudio());
		assertTrue(audio.isPlaying());
		assertEquals(R.drawable.prompt_pause, promptIcon(map));
		// The 03:00 end time is the 180000 ms length set in phone(): 180 s is 3 minutes.
		assertEquals("03:00", ((TextView) audio.findViewById(R.id.end_time)).getText().toString());
		pinLayer(map).findViewById(R.id.prompt_pause).performClick();
		assertFalse(audio.isPlaying());
		assertEquals(R.drawable.prompt_play, promptIcon(map));

		pinLayer(map).findViewById(R.id.prompt_detail).performClick();
		Intent page = nextStarted(map, WebActivity.class);
		assertEquals("大礼堂", page.getStringExtra(MapApplication.EXTRA_TITLE));
		assertEquals("auditorium.html", page.getStringExtra(MapApplication.EXTRA_HTML));
		// The detail page gets the point's title, its html asset and its key, and 1000700 is the
		// key that the locale test in MapTest also uses for 大礼堂.
		assertEquals("1000700", page.getStringExtra(MapApplication.EXTRA_POINTKEY));

		// another point's page loads that point's audio; play on the first prompt loads its own again
		pin(map, "清华学堂").performClick();
		// Opening the detail page of 清华学堂 comes between the two plays, so the second play has to
		// load auditorium.wav again rather than find it already loaded.
		pinLayer(map).findViewById(R.id.prompt_detail).performClick();
		playFromPrompt(map, "大礼堂");
		assertEquals("auditorium.wav", audio.getAudio());
		assertTrue(audio.isPlaying());
	}

	/**
	 * The audio is started from the prompt, then the activity is paused and resumed around five
	 * seconds of idle time.
	 */
	@Test
	public void audioPlayingWhenTheMapIsLeftGoesOnWithItsTimesWhenTheMapComesBack() {
		ActivityController<MapActivity> map = openMapFromHome();
		AudioController audio = MapApplication.AUDIO_CONTROLLER;
		playFromPrompt(map.get(), "大礼堂");
		map.pause();
		// Five seconds pass while the map is paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		map.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(audio.isPlaying());
		// The expected 00:03 counts only the three seconds idled after resume, not all eight
		// seconds.
		assertEquals("00:03", ((TextView) audio.findViewById(R.id.current_time)).getText().toString());
	}

	/**
	 * The audio is paused first, so the skip buttons move the position without playing. Two skips
	 * forward and one back leave it at +20 s.
	 */
	@Test
	public void audioPanelSkipsTwentySecondsBackAndForth() {
		MapActivity map = openMapFromHome().get();
		AudioController audio = MapApplication.AUDIO_CONTROLLER;
		playFromPrompt(map, "大礼堂");
		pinLayer(map).findViewById(R.id.prompt_pause).performClick();
		assertFalse(audio.isPlaying());

		int[] skips = {R.id.next, R.id.next, R.id.previous};
		for (int skip : skips) {
			audio.findViewById(skip).performClick();
			// Idling after each click lets any work the click posts finish before the next skip.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the panel's own play button resumes at the new place and shows it
		audio.findViewById(R.id.pause).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(audio.isPlaying());
		assertEquals("00:20", ((TextView) audio.findViewById(R.id.current_time)).getText().toString());
		// 111 is 20000 ms out of 180000 ms scaled to 1000 and rounded down.
		assertEquals(111, ((SeekBar) audio.findViewById(R.id.seek)).getProgress());
	}

	/**
	 * Opens the page of an options-menu entry and builds WebActivity from the exact intent the map
	 * started. It calls AppTesting.detachSharedAudio between those two steps.
	 */
	private static WebView openPage(MapActivity map, int menuItem) {
		shadowOf(map).clickMenuItem(menuItem);
		Intent intent = nextStarted(map, WebActivity.class);
		AppTesting.detachSharedAudio();
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get().findViewById(R.id.webView);
	}

	@Test
	public void aPageShowsItsAssetAndItsAudioLinksSeekThePagesOwnAudio() {
		MapActivity map = openMapFromHome().get();
		// Audio is already playing from a prompt when the intro page opens, and after that the
		// shared controller holds intro.wav in its place.
		playFromPrompt(map, "大礼堂");

		WebView page = openPage(map, MapActivity.MENU_INTRO);
		assertEquals("file:///android_asset/thu100guideres/intro.html", shadowOf(page).getLastLoadedUrl());
		AudioController audio = MapApplication.AUDIO_CONTROLLER;
		assertEquals("intro.wav", audio.getAudio());
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "audio://1:05"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(audio.isPlaying());
		assertEquals("01:05", ((TextView) audio.findViewById(R.id.current_time)).getText().toString());
	}

	/**
	 * The zh-rTW qualifier makes the same intro entry load introtc.html in place of intro.html.
	 */
	@Test
	@Config(qualifiers = "zh-rTW")
	public void underATaiwanLocaleAPageShowsItsTraditionalVariant() {
		WebView page = openPage(openMapFromHome().get(), MapActivity.MENU_INTRO);
		assertEquals("file:///android_asset/thu100guideres/introtc.html", shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * Builds a GPS Location for the given coordinates, stamped with the current time.
	 */
	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * Returns the first pin whose point has the location type, or null if the map shows no
	 * location marker.
	 */
	private static PointInfoDTO marker(MapActivity map) {
		for (PointInfoDTO p : AppTesting.pins(map)) {
			if (p.type == PointInfoManager.INFOPOINT_TYPE_LOCATION) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The location button is tried three times: with no fix, with a fix the map rejects as off
	 * campus, and with a fix it accepts. A live update comes last.
	 */
	@Test
	public void locationButtonShowsTheLastFixAndCentresOnItInsideTheCampus() {
		MapActivity map = openMapFromHome().get();
		ShadowLocationManager gps = shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE));
		View locate = mapButton(map, R.drawable.locationicon);

		locate.performClick();
		// No last known GPS location is set yet, so the click can only report that no data was
		// found.
		assertEquals("Location Data NOT FOUND!", ShadowToast.getTextOfLatestToast());

		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.99, 116.33));
		locate.performClick();
		// The fix at 39.99, 116.33 brings the campus-only toast and no marker, while 40.0, 116.32
		// below is accepted.
		assertEquals("Location Service can ONLY be used inside Tsinghua Campus.", ShadowToast.getTextOfLatestToast());

		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.0, 116.32));
		// Toasts are cleared first, so the count of 0 below shows that this click made none.
		ShadowToast.reset();
		locate.performClick();
		assertEquals(0, ShadowToast.shownToastCount());
		PointInfoDTO marker = marker(map);
		// 1580 is the pointX that loc2pix gives for 40.0, 116.32, the same value PointRulesTest
		// checks.
		assertEquals(1580, marker.pointX);
		// The scroll is the marker's x minus 160, half of the 320 px map view width, so the marker
		// sits in the horizontal centre.
		assertEquals(marker.curLoc.x - 160, MapApplication.currentMapView.getScrollX());

		// a live update moves the marker and leaves the view where it is
		int scroll = MapApplication.currentMapView.getScrollX();
		int x = marker.curLoc.x;
		// Moving the fix 0.005 degrees east at the same latitude shifts pointX from 1580 to 1926,
		// which is 346 px.
		gps.simulateLocation(fix(40.0, 116.325));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1926, marker(map).pointX);
		assertNotEquals(x, marker(map).curLoc.x);
		// A live fix moves only the marker. Only the button click centres the view.
		assertEquals(scroll, MapApplication.currentMapView.getScrollX());
	}

	/**
	 * Location is switched off before the map is built, so the map shows the no-provider toast
	 * while it opens.
	 */
	@Test
	public void withoutAnEnabledProviderTheMapHasNoLocationButton() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
		MapActivity map = openMapFromHome().get();
		assertEquals(map.getString(R.string.toast_no_provier), ShadowToast.getTextOfLatestToast());
		// Looking up the location icon fails with an AssertionError, because the map never added
		// that button.
		assertThrows(AssertionError.class, () -> mapButton(map, R.drawable.locationicon));
	}

	@Test
	public void helpAndMoreInfoOpen() {
		HelpInfoActivity help = Robolectric.buildActivity(HelpInfoActivity.class).setup().get();
		// The help screen's text is the first child of its content frame.
		TextView text = (TextView) ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(help.getString(R.string.help_text), text.getText().toString());

		MoreInfoActivity more = Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
		// The more-info page loads more.html from the assets root, not from the thu100guideres
		// folder.
		assertEquals("file:///android_asset/more.html",
				shadowOf((WebView) more.findViewById(R.id.more_info_web)).getLastLoadedUrl());
	}
}
