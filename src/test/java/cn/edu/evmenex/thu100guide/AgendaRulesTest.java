/*
 * Checks the agenda's date rules and its event storage under Robolectric: DateUtils' day bounds,
 * anniversary limits and display texts, then AgendaDataHelper's range query, replacement by id and
 * deletion. Dates are parsed in the default time zone, matching the local calendars that DateUtils
 * builds.
 */
package cn.edu.evmenex.thu100guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import cn.edu.evmenex.thu100guide.agenda.AgendaDataHelper;
import cn.edu.evmenex.thu100guide.agenda.AgendaEvent;
import cn.edu.evmenex.thu100guide.agenda.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgendaRulesTest {

	private static Date at(String time) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(time);
	}

	/**
	 * Today at the given clock time, counted in minutes from local midnight, so an hour of 24 or
	 * more lands on a later day: today(24 + 9, 0) is tomorrow at 09:00.
	 */
	private static Date today(int hour, int minute) {
		Calendar c = DateUtils.beginningOfDay(DateUtils.createLocalCalendar());
		c.add(Calendar.MINUTE, hour * 60 + minute);
		return c.getTime();
	}

	@Test
	public void dayBoundsAndTheAnniversaryLimits() throws Exception {
		assertEquals(at("2011-04-22 00:00:00.000"), DateUtils.beginningOfDay(at("2011-04-22 15:30:12.345")));
		assertEquals(at("2011-04-22 23:59:59.999"), DateUtils.endOfDay(at("2011-04-22 00:00:00.000")));
		assertEquals(at("2011-04-22 00:00:00.000"), DateUtils.getDateLimitBegin().getTime());
		// The last limit stops at 23:59:59.000 on the 24th, unlike endOfDay, which runs to .999.
		assertEquals(at("2011-04-24 23:59:59.000"), DateUtils.getDateLimitEnd().getTime());
	}

	@Test
	public void friendlyTextsNameTheDayOnlyWhenItIsNotToday() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals("09:00 - 11:30", DateUtils.getFriendlyTimeRange(c, today(9, 0), today(11, 30)));
		// When begin equals end only the one time is shown, with no range.
		assertEquals("09:00", DateUtils.getFriendlyTimeRange(c, today(9, 0), today(9, 0)));
		assertEquals("明天 09:00", DateUtils.getFriendlyTimeRange(c, today(24 + 9, 0), null));
		assertEquals("2011年4月22日 09:00 - 11:30",
				DateUtils.getFriendlyTimeRange(c, at("2011-04-22 09:00:00.000"), at("2011-04-22 11:30:00.000")));
		assertEquals("2011年4月22日 22:00 - 2011年4月23日 02:00",
				DateUtils.getFriendlyTimeRange(c, at("2011-04-22 22:00:00.000"), at("2011-04-23 02:00:00.000")));
		// a whole day runs from midnight for 23:59 to 24:00
		assertEquals("", DateUtils.getFriendlyTimeRange(c, today(0, 0), today(23, 59)));
		assertEquals("全天", DateUtils.getFriendlyBeginTime(c, today(0, 0), today(24, 0)));
		// Ending at 23:58 is not a whole day, so the begin time is shown instead of 全天.
		assertEquals("00:00", DateUtils.getFriendlyBeginTime(c, today(0, 0), today(23, 58)));
		assertEquals("09:00", DateUtils.getFriendlyBeginTime(c, today(9, 0), today(24 + 9, 0)));
	}

	private static AgendaEvent event(long id, String begin, String end) throws Exception {
		AgendaEvent e = new AgendaEvent();
		e.setId(id);
		e.setName("event " + id);
		e.setBegin(at(begin));
		e.setEnd(at(end));
		e.setCreatedAt(at(begin));
		e.setUpdatedAt(at(begin));
		return e;
	}

	/**
	 * Reads column 0 as the id even though only name is asked for, so both queries must return the
	 * id first; the cursor is closed once it has been read.
	 */
	private static String ids(Cursor cursor) {
		StringBuilder ids = new StringBuilder();
		while (cursor.moveToNext()) {
			ids.append(cursor.getLong(0)).append(' ');
		}
		cursor.close();
		return ids.toString().trim();
	}

	@Test
	public void rangeQueryTakesEventsOverlappingTheRangeInOrderOfBeginning() throws Exception {
		AgendaDataHelper data = new AgendaDataHelper(RuntimeEnvironment.getApplication(), true);
		data.updateEvent(event(1, "2011-04-22 20:00:00.000", "2011-04-23 00:00:00.000"));
		data.updateEvent(event(2, "2011-04-23 09:00:00.000", "2011-04-23 10:00:00.000"));
		data.updateEvent(event(3, "2011-04-22 23:00:00.000", "2011-04-23 01:00:00.000"));
		data.updateEvent(event(4, "2011-04-24 00:00:00.000", "2011-04-24 10:00:00.000"));
		data.updateEvent(event(5, "2011-04-23 08:00:00.000", "2011-04-23 09:00:00.000"));
		Date begin = at("2011-04-23 00:00:00.000");
		Date end = at("2011-04-24 00:00:00.000");
		// 1 ends as the day begins and 4 begins as it ends: both are left out
		assertEquals("3 5 2", ids(data.selectEventInRange(new String[] {"name"}, begin, end)));

		// an event saved again under its id replaces the stored one
		data.updateEvent(event(5, "2011-04-23 09:30:00.000", "2011-04-23 09:45:00.000"));
		// Event 5 now begins at 09:30, after event 2's 09:00, so it moves behind it.
		assertEquals("3 2 5", ids(data.selectEventInRange(new String[] {"name"}, begin, end)));
		// The count is of rows actually removed: 3 and 5 exist and 42 does not, giving 2; an empty
		// id array removes nothing.
		assertEquals(2, data.deleteEvents(new long[] {3, 5, 42}));
		assertEquals(0, data.deleteEvents(new long[0]));
		assertEquals("1 2 4", ids(data.selectAllEvents(new String[] {"name"})));
		assertNull(data.getEvent(3));
		data.close();
	}
}
