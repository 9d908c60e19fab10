/*
 * Base for asynchronous loads that track progress and success or error counts and notify a weakly
 * held listener on the main thread. Subclasses call start, then setFinished(true) on success or
 * setFinished(false) on failure, which posts the completion callback.
 */
package ru.pelraro.android.mytarget.core.async;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public abstract class BaseAsyncLoader implements Loadable {
    private volatile boolean finished;
    /**
     * Weak, so the loader does not keep the listener alive; null when none is set.
     */
    private WeakReference<Loadable.Listener> listener;
    private int startCount = 0;
    private int successCount = 0;
    private volatile int errorCount = 0;
    private volatile int progress = 0;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread calls
     * setFinished.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // Delivers the completion callback to the listener on the main thread
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public final void run() {
            // get() is checked again because the listener may be collected between post and run.
            synchronized (BaseAsyncLoader.this) {
                if (BaseAsyncLoader.this.listener != null) {
                    Loadable.Listener listener = BaseAsyncLoader.this.listener.get();
                    if (listener != null) {
                        listener.onLoadingComplete(BaseAsyncLoader.this);
                    }
                }
            }
        }
    };

    @Override
    public final int getErrorCount() {
        return this.errorCount;
    }

    @Override
    public final boolean isFinished() {
        return this.finished;
    }

    @Override
    public final int getProgress() {
        return this.progress;
    }

    public final void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public final synchronized void setListener(Loadable.Listener listener) {
        this.listener = null;
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    @Override
    public void start(Context context) {
        this.finished = false;
        this.startCount++;
    }

    protected final synchronized void setFinished(boolean finished) {
        if (finished) {
            this.successCount++;
        } else {
            this.errorCount++;
        }
        // A failure leaves finished false, so isFinished turns true only on success.
        this.finished = finished;
        synchronized (this) {
            // If no live listener exists now, nothing is posted, and a listener set later misses
            // this completion.
            if (this.listener != null && this.listener.get() != null) {
                this.handler.post(this.notifyRunnable);
            }
        }
    }
}
