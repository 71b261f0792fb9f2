/*
 * Pauses the shared audio controller whenever a screen built on this class leaves the foreground,
 * and resumes it on return only if it was playing then.
 */
package cn.edu.evmenex.thu100guide;

import android.app.Activity;

public class SpecActivity extends Activity {
	private boolean isPlaying = false;
    
	@Override
	protected void onPause() {
		super.onPause();
		if(MapApplication.AUDIO_CONTROLLER != null) {
			isPlaying = MapApplication.AUDIO_CONTROLLER.isPlaying();
			MapApplication.AUDIO_CONTROLLER.pause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(MapApplication.AUDIO_CONTROLLER != null && isPlaying) {
			MapApplication.AUDIO_CONTROLLER.play();
		}
	}
}
