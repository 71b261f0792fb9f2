/*
 * Runs a timer that checks every 30 seconds whether an hour has passed since the last agenda
 * update and, if so, runs the updater on the timer's own thread. The first check follows creation
 * at once and, with the timestamp at zero, always updates.
 */
package cn.edu.evmenex.thu100guide.agenda;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AgendaBackgroundService extends Service
{
    private static final String TAG = "AgendaBackgroundService";
    
    /**
     * One hour is 3,600,000 ms, well inside int range.
     */
    private static final int DEFAULT_SYNC_PERIOD = 1 * 60 * 60 * 1000;  // 1 hour
    private static final int CHECK_PERIOD = 30 * 1000;       // 30 s
    
    private long last_run_timestamp = 0;
    
    
    /**
     * Starts the service.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(context,
                AgendaBackgroundService.class);
        context.startService(intent);
    }
    
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means no client can bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        last_run_timestamp = 0;
        Timer timer = new Timer();
        // zero delay makes the first check run instantly
        timer.schedule(new SyncTask(), 0, CHECK_PERIOD);

        Log.i(TAG, "onCreate");
    }
    
    
    class SyncTask extends TimerTask
    {
        @Override
        public void run()
        {
            long SYNC_INTERVAL = DEFAULT_SYNC_PERIOD;
            Log.d(TAG, "Check. Sync Inverval: " + SYNC_INTERVAL);
            
            long now = (new Date()).getTime();
            
            // With a last run at 10:00:00, the 30-second checks skip until the first one at or
            // after 11:00:00.
            if (SYNC_INTERVAL != 0
                    && now >= last_run_timestamp + SYNC_INTERVAL)
            {
                // Start update
                Log.i(TAG, "Begin updating.");
                
                AgendaUpdater updater = new AgendaUpdater(AgendaBackgroundService.this);
                
                try {
                    updater.update();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to update agenda", e);
                }
                
                // Set even when the update threw, so a failed update is not tried again before the
                // next hour.
                last_run_timestamp = now;
            }
        }
    }
}
