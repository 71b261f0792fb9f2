/*
 * Walks the agenda screens as a user would, with the preset agenda loaded before each test: the
 * day view and its day buttons, the list of all events with month headers and fast-scroll
 * sections, an event's detail and its map button, and the preferences' last refresh time. Screens
 * are opened by clicking, checking the intent each click started and then building the next
 * activity from that intent. Each step therefore proves the navigation as well as the content.
 */
package cn.edu.evmenex.thu100guide;

import static cn.edu.evmenex.thu100guide.AppTesting.clickOpens;
import static cn.edu.evmenex.thu100guide.AppTesting.nextStarted;
import static cn.edu.evmenex.thu100guide.AppTesting.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.edu.evmenex.thu100guide.agenda.AgendaActivity;
import cn.edu.evmenex.thu100guide.agenda.AgendaDetailActivity;
import cn.edu.evmenex.thu100guide.agenda.AgendaMoreActivity;
import cn.edu.evmenex.thu100guide.agenda.AgendaPreferenceActivity;
import cn.edu.evmenex.thu100guide.agenda.AgendaUpdater;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

	@Before
	public void presetAgenda() throws Exception {
		new AgendaUpdater(RuntimeEnvironment.getApplication()).loadPresetData();
	}

	/**
	 * Goes through the Home screen's agenda button, so the agenda activity starts from the intent
	 * that this click produced.
	 */
	private static AgendaActivity openAgendaFromHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent agenda = clickOpens(home, home.findViewById(R.id.imagebutton_agenda), AgendaActivity.class);
		return Robolectric.buildActivity(AgendaActivity.class, agenda).setup().get();
	}

	private static String day(Activity agenda) {
		return ((TextView) agenda.findViewById(R.id.dateTextView)).getText().toString().trim();
	}

	@Test
	public void dayViewListsTheDaysEventsAndMovesByADayWithinTheAnniversary() {
		AgendaActivity agenda = openAgendaFromHome();
		// today is long after the anniversary: the view starts on its last day
		assertEquals("4月24日", day(agenda));
		assertEquals(Arrays.asList("校园开放参观", "百年校庆纪念大会"), rows(agenda, R.id.nameTextView));
		assertEquals(Arrays.asList("地点：待定", "地点：清华学堂"), rows(agenda, R.id.locTextView));
		assertEquals(Arrays.asList("全天", "10:00"), rows(agenda, R.id.timeTextView));

		// The 24th is the last day of the anniversary limits, so next leaves the day unchanged.
		agenda.findViewById(R.id.nextButton).performClick();
		assertEquals("4月24日", day(agenda));
		agenda.findViewById(R.id.prevButton).performClick();
		assertEquals("4月23日", day(agenda));
		assertEquals(Arrays.asList("百年馆藏特展", "校庆文艺晚会"), rows(agenda, R.id.nameTextView));
		// From the 23rd the first press reaches the 22nd, the first day of the limits, and the
		// second press is held there.
		agenda.findViewById(R.id.prevButton).performClick();
		agenda.findViewById(R.id.prevButton).performClick();
		assertEquals("4月22日", day(agenda));
		assertEquals(Arrays.asList("百年校庆升旗仪式", "校友返校座谈会", "院系开放日"), rows(agenda, R.id.nameTextView));

		ListView list = agenda.findViewById(R.id.agendaListView);
		// Row 1 on the 22nd is event 2, whose id the detail intent carries.
		shadowOf(list).performItemClick(1);
		assertEquals(2L, nextStarted(agenda, AgendaDetailActivity.class).getLongExtra(AgendaDetailActivity.INTENT_EXTRA_EVENT_ID, 0));
		clickOpens(agenda, agenda.findViewById(R.id.moreButton), AgendaMoreActivity.class);
		clickOpens(agenda, agenda.findViewById(R.id.backButton), MapActivity.class);

		// the events of the day shown before are let go, and those of the last day when it closes
		Cursor before = ((CursorAdapter) list.getAdapter()).getCursor();
		agenda.findViewById(R.id.nextButton).performClick();
		assertTrue(before.isClosed());
		ActivityController<AgendaActivity> closing = Robolectric.buildActivity(AgendaActivity.class).setup();
		Cursor last = ((CursorAdapter) ((ListView) closing.get().findViewById(R.id.agendaListView)).getAdapter()).getCursor();
		closing.destroy();
		assertTrue(last.isClosed());
	}

	@Test
	public void allEventsHaveAHeaderAtEachNewMonthAndFastScrollSections() {
		AgendaActivity agenda = openAgendaFromHome();
		AgendaMoreActivity more = Robolectric.buildActivity(AgendaMoreActivity.class,
				clickOpens(agenda, agenda.findViewById(R.id.moreButton), AgendaMoreActivity.class)).setup().get();
		// All eight preset events are listed, and the March one comes first.
		assertEquals(8, rows(more, R.id.nameTextView).size());
		assertEquals("校庆志愿者誓师大会", rows(more, R.id.nameTextView).get(0));
		assertEquals(Arrays.asList("3月26日", "4月22日"), rows(more, R.id.dateTextView).subList(0, 2));
		assertEquals(Arrays.asList("时间：14:00", "时间：07:00"), rows(more, R.id.timeTextView).subList(0, 2));
		// The month header is filled only on the first row of each month and left empty on the
		// rest.
		assertEquals(Arrays.asList("3月", "4月", "", ""), rows(more, R.id.monthHeaderTextView).subList(0, 4));
		ListView list = more.findViewById(R.id.agendaListView);
		// An empty header is also hidden, so the row takes no header space.
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.monthHeaderTextView).getVisibility());

		SectionIndexer sections = (SectionIndexer) list.getAdapter();
		assertEquals(Arrays.asList("3月", "4月"), Arrays.asList(sections.getSections()));
		// Section 1, 4月, starts at row 1 because row 0 is the only March event; row 7, the last,
		// falls in it.
		assertEquals(1, sections.getPositionForSection(1));
		assertEquals(1, sections.getSectionForPosition(7));

		shadowOf(list).performItemClick(0);
		// Row 0 is event 8, the March event.
		assertEquals(8L, nextStarted(more, AgendaDetailActivity.class).getLongExtra(AgendaDetailActivity.INTENT_EXTRA_EVENT_ID, 0));
	}

	/**
	 * Builds the detail screen straight from an intent with the event id, without going through a
	 * list.
	 */
	private static AgendaDetailActivity detail(long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgendaDetailActivity.class)
				.putExtra(AgendaDetailActivity.INTENT_EXTRA_EVENT_ID, id);
		return Robolectric.buildActivity(AgendaDetailActivity.class, intent).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsTheEventAndItsMapButtonCentresTheMapOnTheNamedPoint() {
		AgendaDetailActivity detail = detail(1);
		assertEquals("百年校庆升旗仪式", text(detail, R.id.nameTextView));
		assertEquals("地点：二校门", text(detail, R.id.locTextView));
		assertEquals("时间：4月22日 07:00 - 08:00", text(detail, R.id.timeTextView));
		assertEquals("请提前十五分钟到场。", text(detail, R.id.contentTextView));

		detail.findViewById(R.id.showInMapButton).performClick();
		// Must come before the map is built, since the shared audio controller may still belong to
		// a view from an earlier test.
		AppTesting.detachSharedAudio();
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class,
				nextStarted(detail, MapActivity.class)).setup();
		map.windowFocusChanged(true);
		AppTesting.assertCentredOn(map.get(), "二校门");
		// The map has taken the point, so the handoff field is empty again.
		assertNull(MapApplication.currentPoint);
	}

	@Test
	public void theMapButtonFollowsKeywordsAndHidesWhenNoPointIsNamed() {
		AgendaDetailActivity byKeyword = detail(3);
		// Event 3 has empty extra info; its map point comes from a keyword, and the id of that
		// point is left in MapApplication.currentPoint for the map to read.
		assertEquals("", text(byKeyword, R.id.contentTextView));
		byKeyword.findViewById(R.id.showInMapButton).performClick();
		nextStarted(byKeyword, MapActivity.class);
		assertEquals("18001000", MapApplication.currentPoint);

		// Event 5 names no known point and event 6's place is 待定, so both hide the button.
		assertEquals(View.GONE, detail(5).findViewById(R.id.showInMapButton).getVisibility());
		AgendaDetailActivity noPlace = detail(6);
		assertEquals("地点：待定", text(noPlace, R.id.locTextView));
		assertEquals(View.GONE, noPlace.findViewById(R.id.showInMapButton).getVisibility());
		// an unknown event closes the screen
		assertEquals(true, detail(99).isFinishing());
	}

	@Test
	public void preferencesShowNeverThenTheStoredRefreshTime() throws Exception {
		// Removing the stored time first makes the summary show the never-updated text.
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().remove(AgendaPreferenceActivity.PREF_LAST_REFRESH_TIME).commit();
		AgendaActivity agenda = openAgendaFromHome();
		shadowOf(agenda).clickMenuItem(R.id.agendaMenuPreference);
		Intent intent = nextStarted(agenda, AgendaPreferenceActivity.class);
		PreferenceActivity prefs = Robolectric.buildActivity(AgendaPreferenceActivity.class, intent).setup().get();
		assertEquals("从未更新", prefs.findPreference(AgendaPreferenceActivity.PREF_LAST_REFRESH_TIME).getSummary());

		// Loading the preset again stores its refresh time, which a newly built screen shows as
		// 2011-04-20 12:00.
		presetAgenda();
		prefs = Robolectric.buildActivity(AgendaPreferenceActivity.class, intent).setup().get();
		assertEquals("2011-04-20 12:00", prefs.findPreference(AgendaPreferenceActivity.PREF_LAST_REFRESH_TIME).getSummary());
	}
}
