package cn.edu.evmenex.thu100guide.agenda;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs worker() on a thread of its own and tells the listener on the UI thread, so that the
 * listener may touch views and show toasts.
 */
public abstract class BackgroundWorker {

    private final BackgroundWorkerListener listener;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public BackgroundWorker(BackgroundWorkerListener listener) {
        this.listener = listener;
    }

    /**
     * The task itself; runs off the UI thread.
     */
    protected abstract void worker();

    protected void doWork() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                worker();
            }
        }).start();
    }

    protected void invokeCompleted() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTaskCompleted(BackgroundWorker.this);
            }
        });
    }

    protected void invokeErrored(final int phase, final Throwable t) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onTaskErrored(phase, t, BackgroundWorker.this);
            }
        });
    }
}
