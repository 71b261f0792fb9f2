package cn.edu.evmenex.thu100guide.agenda;

/**
 * The listener used in background workers.
 *
 */
public interface BackgroundWorkerListener {
    
    /**
     * Invoked when the progress in the given phase changes.
     * 
     * @param progress The progress percentage.
     */
    void onTaskProgressChanged(double progress, BackgroundWorker worker);

    /**
     * Invoked when the current task phase changes.
     * 
     * @param phase The new task phase.
     */
    void onTaskPhaseChanged(int phase, BackgroundWorker worker);

    /**
     * Invoked when the task is successfully completed.
     */
    void onTaskCompleted(BackgroundWorker worker);

    /**
     * Invoked when an error is generated from the task.
     */
    void onTaskErrored(int phase, Throwable t, BackgroundWorker worker);
}
