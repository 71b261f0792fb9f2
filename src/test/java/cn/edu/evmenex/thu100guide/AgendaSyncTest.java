/*
 * Drives the agenda's network update against the agenda server's replacement, which a fresh
 * AgendaStub starts before each test and stops after it. The tests go through the user's menu, the
 * background service and the boot broadcast. Each result is judged by the toast, the rows shown,
 * the events stored and the last refresh time kept in the default preferences.
 */
package cn.edu.evmenex.thu100guide;

import static cn.edu.evmenex.thu100guide.AppTesting.rows;
import static cn.edu.evmenex.thu100guide.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.edu.evmenex.thu100guide.agenda.AgendaActivity;
import cn.edu.evmenex.thu100guide.agenda.AgendaBackgroundService;
import cn.edu.evmenex.thu100guide.agenda.AgendaBootReceiver;
import cn.edu.evmenex.thu100guide.agenda.AgendaDataHelper;
import cn.edu.evmenex.thu100guide.agenda.AgendaEvent;
import cn.edu.evmenex.thu100guide.agenda.AgendaPreferenceActivity;
import cn.edu.evmenex.thu100guide.agenda.AgendaUpdater;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgendaSyncTest {

	private AgendaStub stub;

	@Before
	public void startReplacement() throws Exception {
		stub = new AgendaStub();
	}

	@After
	public void stopReplacement() {
		stub.stop();
	}

	/**
	 * Gives -1 when no refresh time has been stored.
	 */
	private static long lastRefresh() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		return prefs.getLong(AgendaPreferenceActivity.PREF_LAST_REFRESH_TIME, -1);
	}

	private static AgendaEvent event(long id) {
		AgendaDataHelper data = new AgendaDataHelper(RuntimeEnvironment.getApplication(), false);
		AgendaEvent event = data.getEvent(id);
		data.close();
		return event;
	}

	private static String eventName(long id) {
		AgendaEvent event = event(id);
		return event == null ? null : event.getName();
	}

	@Test
	public void updateSavesWhatChangedSinceThePresetAgendaAndToastsTheCount() throws Exception {
		// Stores the preset agenda and its refresh time, which the update then sends as
		// last_update.
		new AgendaUpdater(RuntimeEnvironment.getApplication()).loadPresetData();
		long preset = lastRefresh();
		AgendaActivity agenda = Robolectric.buildActivity(AgendaActivity.class).setup().get();
		assertEquals(Arrays.asList("校园开放参观", "百年校庆纪念大会"), rows(agenda, R.id.nameTextView));

		shadowOf(agenda).clickMenuItem(R.id.agendaMenuUpdate);
		// The finished toast is formatted with 3, the count this update is expected to report.
		String done = agenda.getString(R.string.update_finished, 3);
		waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		// The first request carries the preset's refresh time, 2011-04-20 12:00:00+0800 in URL
		// encoding.
		assertTrue(stub.requests.get(0).contains("last_update=2011-04-20%2012%3A00%3A00%2B0800"));
		assertEquals(Arrays.asList("校园开放参观", "百年校庆纪念大会（主会场）", "校庆闭幕音乐会"), rows(agenda, R.id.nameTextView));
		// The update deletes event 5 from storage and leaves event 4 under its name.
		assertNull(eventName(5));
		assertEquals("百年馆藏特展", eventName(4));
		assertTrue(lastRefresh() > preset);
	}

	@Test
	public void withNoServerAnsweringUpdateToastsTheFailureAndChangesNothing() throws Exception {
		new AgendaUpdater(RuntimeEnvironment.getApplication()).loadPresetData();
		long preset = lastRefresh();
		// Replaces the address the stub set, so the update meets a closed loopback port;
		// stopReplacement still clears the property afterwards.
		AgendaStub.pointAtNothing();
		AgendaActivity agenda = Robolectric.buildActivity(AgendaActivity.class).setup().get();

		shadowOf(agenda).clickMenuItem(R.id.agendaMenuUpdate);
		String failed = agenda.getString(R.string.update_failed);
		waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("校园开放参观", "百年校庆纪念大会"), rows(agenda, R.id.nameTextView));
		assertEquals("校庆文艺晚会", eventName(5));
		// A failed update leaves the stored refresh time as it was.
		assertEquals(preset, lastRefresh());
	}

	@Test
	public void theServiceUpdatesAtOnceWhenCreated() throws Exception {
		Robolectric.buildService(AgendaBackgroundService.class).create();
		// nothing stored yet: the whole agenda comes from the replacement
		waitFor(() -> lastRefresh() > 0);
		// Creating the service sends exactly one request, with no last_update, since no refresh
		// time was stored.
		assertEquals(1, stub.requests.size());
		assertTrue(stub.requests.get(0).contains("?id=YOUR_USER_ID HTTP"));
		assertEquals("百年校庆纪念大会（主会场）", eventName(7));
		assertEquals("校庆志愿者誓师大会", eventName(8));
		assertNull(eventName(5));
		// the answer is longer than one read: a character across the reads' border arrives whole
		assertEquals("4月22日 09:00 - 11:30", event(2).getFriendlyTimeRange());
	}

	@Test
	public void bootStartsTheService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
		assertEquals(AgendaBootReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
		// Empties the queue of services started before the broadcast, so the one taken below comes
		// from the receiver.
		while (shadowOf(app).getNextStartedService() != null) {
			// the services that the app started itself
		}

		app.sendBroadcast(boot);
		// Runs the queued broadcast delivery, in which the receiver starts the service.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(AgendaBackgroundService.class.getName(), started.getComponent().getClassName());
	}
}
