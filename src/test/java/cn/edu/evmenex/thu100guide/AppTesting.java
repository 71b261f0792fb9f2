package cn.edu.evmenex.thu100guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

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
}
