/*
 * Splash screen that loads the preset agenda through a background worker. When the worker
 * completes, it shows a prompt text and makes the logo tappable. A tap stores a trip mode in
 * preferences, opens the home activity and finishes this one. The worker reports completion even
 * if loading failed.
 */
package cn.edu.evmenex.thu100guide;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.edu.evmenex.thu100guide.agenda.AgendaUpdater;
import cn.edu.evmenex.thu100guide.agenda.BackgroundWorker;
import cn.edu.evmenex.thu100guide.agenda.BackgroundWorkerListener;

@SuppressWarnings("deprecation")
public class LogoActivity extends Activity {

    private ImageView logo;
    private TextView promptTextView;
    private AnimationDrawable anim;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		logo = (ImageView) findViewById(R.id.logo);
	    
		promptTextView = (TextView)findViewById(R.id.logoinfo);
	
		if(MapApplication.AUDIO_CONTROLLER != null) {
			// Posted only when the shared audio controller exists.
			logo.postDelayed(new LoadOverview(), 1000);
		}
		
		BackgroundWorkerListener listener = new BackgroundWorkerListener() 
		{

			// Only completion is handled; progress, phase and error callbacks are left empty.
			public void onTaskProgressChanged(double progressPercent, BackgroundWorker worker)
			{

			}

			public void onTaskPhaseChanged(int stringResourceId, BackgroundWorker worker)
			{

			}

			public void onTaskErrored(int stringResourceId, Throwable error, BackgroundWorker worker)
			{

			}

			public void onTaskCompleted(BackgroundWorker worker)
			{
				promptTextView.setText(R.string.logo_prompt_text);
				
				// The logo responds to taps only after the agenda worker reports completion.
				logo.setOnClickListener(new View.OnClickListener() 
				{
					
					public void onClick(View v) 
					{
						SharedPreferences prefs = MapApplication.getSharedPreferences();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt(MapApplication.PREF_TRIP_MODE, 2);
						// commit writes synchronously, so the value is stored before the next
						// activity starts.
						editor.commit();
						Intent intent = MapApplication.createIntent("HomeActivity");
						
						startActivity(intent);

						// Removes the splash from the back stack.
						finish();
					}
				});
			}
		};
		
		PresetAgendaLoaderBackgroundWorker worker = new PresetAgendaLoaderBackgroundWorker(listener);
		worker.load();
		
	}
	
	private class LoadOverview implements Runnable {
		@Override
		public void run() {
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	
	private class PresetAgendaLoaderBackgroundWorker extends BackgroundWorker
	{

		public PresetAgendaLoaderBackgroundWorker(BackgroundWorkerListener listener)
		{
			super(listener);
		}

		public void load()
		{
			// doWork comes from BackgroundWorker, which decides where worker() runs.
			doWork();
		}

		@Override
		protected void worker()
		{
			final AgendaUpdater updater = new AgendaUpdater(LogoActivity.this);
			try
			{
				updater.loadPresetData();
			}
			catch(Exception ex)
			{
				// Failures are only logged; completion is still reported, so the logo still
				// becomes tappable.
				Log.e("MapApplication", "Failed to load preset agenda", ex);
			}
			invokeCompleted();
		}

	}
}
