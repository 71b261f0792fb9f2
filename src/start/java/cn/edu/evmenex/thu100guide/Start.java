package cn.edu.evmenex.thu100guide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as a phone would (the manifest's application, its
 * launcher activity and the services that the app starts, pointed at the agenda server's
 * replacement in stubs/), waits for the logo screen to load the preset agenda, then saves a PNG
 * of the screen and prints its text. Not a test: it asserts
 * nothing. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		// the agenda server's replacement, which the app's service asks
		AgendaStub agendaServer = new AgendaStub();
		System.out.println("agenda server replacement at " + agendaServer.url);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		// The host's part: create each service that the app asked to start.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			Class<? extends Service> service = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, i).create().startCommand(0, 1);
			System.out.println("started service " + service.getName());
		}

		TextView info = activity.findViewById(R.id.logoinfo);
		String loaded = activity.getString(R.string.logo_prompt_text);
		for (int i = 0; i < 1000 && !loaded.contentEquals(info.getText()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		for (int i = 0; i < 250 && agendaServer.requests.isEmpty(); i++) {
			Thread.sleep(20);
		}
		for (String request : agendaServer.requests) {
			System.out.println("agenda server " + request);
		}
		agendaServer.stop();

		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		String png = System.getProperty("start.png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen of " + activity.getClass().getSimpleName() + " saved to " + png + "; its text:");
		printText(root);
	}

	private static void printText(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printText(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
