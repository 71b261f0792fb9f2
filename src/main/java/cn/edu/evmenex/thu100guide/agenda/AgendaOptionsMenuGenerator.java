/*
 * Gives agenda activities shared options-menu handling. It inflates the agenda menu, starts an
 * update or opens AgendaPreferenceActivity, and passes every other item back to the activity. An
 * update shows the activity's indeterminate progress and runs AgendaUpdater.update through an
 * UpdateBackgroundWorker. On success it calls the onAgendaUpdated hook, hides the progress and
 * toasts the number of changes; on failure it hides the progress and toasts the error message.
 * Subclasses override onAgendaUpdated to refresh their own views.
 */
package cn.edu.evmenex.thu100guide.agenda;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cn.edu.evmenex.thu100guide.R;

public class AgendaOptionsMenuGenerator {
    
    Activity activity;
    
    public AgendaOptionsMenuGenerator(Activity activity) {
        this.activity = activity;
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        activity.getMenuInflater().inflate(R.menu.agenda, menu);
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.agendaMenuUpdate:
            updateAgenda();
            result = true;
            break;
        case R.id.agendaMenuPreference:
            Intent prefIntent = new Intent(activity, AgendaPreferenceActivity.class);
            activity.startActivity(prefIntent);
            result = true;
            break;
        default:
            result = activity.onOptionsItemSelected(item);
        }
        return result;
    }
    
    // Called after a successful update; subclasses may override
    protected void onAgendaUpdated() {
    }
    
    /**
     * Wraps one AgendaUpdater run. updatedNum is written in worker() and read back by the
     * completion callback.
     */
    private class UpdateBackgroundWorker extends BackgroundWorker {

        private int updatedNum;
        
        public UpdateBackgroundWorker(BackgroundWorkerListener listener) {
            super(listener);
        }
        
        @Override
        protected void worker() {
            AgendaUpdater updater = new AgendaUpdater(activity);
            try {
                // invokeCompleted is reached only if update returns normally. Any exception is
                // reported as update_failed together with the cause.
                this.updatedNum = updater.update();
                invokeCompleted();
            } catch (Exception e) {
                invokeErrored(R.string.update_failed, e);
            }
        }
        
        public void update() {
            doWork();
        }
        
        public int getUpdatedNum() {
            return this.updatedNum;
        }
        
    }
    
    private void updateAgenda() {              
        BackgroundWorkerListener listener = new BackgroundWorkerListener() {

            @Override
            public void onTaskProgressChanged(double value, BackgroundWorker worker) {}

            @Override
            public void onTaskPhaseChanged(int phaseNameResId, BackgroundWorker worker) {}

            @Override
            public void onTaskErrored(int errorMsgResId, Throwable e, BackgroundWorker worker) {
                activity.setProgressBarIndeterminateVisibility(false);
                Toast.makeText(activity, errorMsgResId, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onTaskCompleted(BackgroundWorker worker) {
                // Invoke UI callback
                onAgendaUpdated();
                activity.setProgressBarIndeterminateVisibility(false);
                // Show toast
                Toast.makeText(activity, activity.getString(
                        R.string.update_finished, 
                        ((UpdateBackgroundWorker) worker).getUpdatedNum()), 
                            Toast.LENGTH_LONG).show();
            }
            
        };
        
        // Create background worker
        UpdateBackgroundWorker worker = new UpdateBackgroundWorker(listener);
        // Show indeterminate progress bar
        activity.setProgressBarIndeterminateVisibility(true);
        // The progress is shown first, so the error and completion callbacks always have something
        // to hide.
        worker.update();
    }
}
