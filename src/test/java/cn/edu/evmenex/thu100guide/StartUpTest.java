/*
 * Robolectric tests of the app's startup path: the application starting the agenda service, the
 * logo screen loading preset agenda data and, on a tap, storing a trip mode and opening the home
 * screen, then the home buttons opening the map, agenda and about screens, and the about screen's
 * text. Two tests first write trip_mode as 6, so a later read of 2 shows the code under test
 * overwrote it.
 */
package cn.edu.evmenex.thu100guide;

import static cn.edu.evmenex.thu100guide.AppTesting.clickOpens;
import static cn.edu.evmenex.thu100guide.AppTesting.nextStarted;
import static cn.edu.evmenex.thu100guide.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import cn.edu.evmenex.thu100guide.agenda.AgendaActivity;
import cn.edu.evmenex.thu100guide.agenda.AgendaBackgroundService;
import cn.edu.evmenex.thu100guide.agenda.AgendaDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Test
	public void logoLoadsPresetAgendaThenTapStoresTripModeAndOpensHome() {
		// the app, as it starts, starts the agenda service
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The application is created before the test body runs, so the first queued service start
		// must be the agenda service.
		assertEquals(AgendaBackgroundService.class.getName(), service.getComponent().getClassName());
		// 6 differs from the expected 2, so the check after the tap passes only if the tap wrote
		// the value.
		MapApplication.getSharedPreferences().edit().putInt("trip_mode", 6).commit();
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		TextView info = logo.findViewById(R.id.logoinfo);

		// The prompt text is treated as the signal that the preset agenda has loaded, so the
		// events are counted only after it appears.
		waitFor(() -> info.getText().toString().equals(logo.getString(R.string.logo_prompt_text)));
		AgendaDataHelper data = new AgendaDataHelper(logo, false);
		Cursor events = data.selectAllEvents(new String[] {"name"});
		assertEquals(8, events.getCount());
		data.close();

		logo.findViewById(R.id.logo).performClick();
		nextStarted(logo, HomeActivity.class);
		assertEquals(2, MapApplication.getSharedPreferences().getInt("trip_mode", 0));
		// The logo screen finishes itself once home is started.
		assertTrue(logo.isFinishing());
	}

	@Test
	public void homeButtonsOpenMapAgendaAndAbout() {
		MapApplication.getSharedPreferences().edit().putInt("trip_mode", 6).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		clickOpens(home, home.findViewById(R.id.imagebutton_guide), MapActivity.class);
		assertEquals(2, MapApplication.getSharedPreferences().getInt("trip_mode", 0));

		clickOpens(home, home.findViewById(R.id.imagebutton_agenda), AgendaActivity.class);

		clickOpens(home, home.findViewById(R.id.imagebutton_info), AboutActivity.class);
	}

	@Test
	public void aboutShowsItsText() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The about screen's text is read as the first child of its content view.
		TextView text = (TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.about_us), text.getText().toString());
	}
}
