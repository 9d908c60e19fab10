/*
 * Checks BaseAsyncLoader's completion signalling under Robolectric, with the test acting as
 * listener that counts calls and records progress. Each test drives setProgress, setFinished and
 * start directly, then idles the main looper to deliver pending notifications, so asserts before
 * idleMainLooper show nothing arrived synchronously.
 */
package ru.pelraro.android.mytarget.core.async;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseAsyncLoaderTest implements Loadable.Listener {
    private final BaseAsyncLoader loader = new BaseAsyncLoader() {};
    private int told;
    private int progressSeen;

    @Override
    public void onLoadingComplete(Loadable loadable) {
        told++;
        progressSeen = loadable.getProgress();
    }

    @Test
    public void finishOnWorkerIsToldOnMainThread() throws Exception {
        loader.setListener(this);
        loader.start(null);
        Thread worker = new Thread(() -> {
            loader.setProgress(100);
            loader.setFinished(true);
        });
        worker.start();
        worker.join();
        assertTrue(loader.isFinished());
        // Finishing on the worker must not reach the listener directly; delivery waits for the
        // main looper.
        assertEquals(0, told);
        idleMainLooper();
        assertEquals(1, told);
        assertEquals(100, progressSeen);
    }

    @Test
    public void failureCountsAndTellsThenRestartFinishes() {
        loader.setListener(this);
        // Passing false is expected to count an error and still notify, leaving the loader
        // unfinished.
        loader.setFinished(false);
        idleMainLooper();
        assertEquals(1, loader.getErrorCount());
        assertFalse(loader.isFinished());
        assertEquals(1, told);
        loader.start(null);
        loader.setFinished(true);
        assertTrue(loader.isFinished());
        loader.start(null);
        assertFalse(loader.isFinished());
    }

    @Test
    public void clearedOrCollectedListenerIsNotTold() {
        loader.setListener(this);
        loader.setFinished(true);
        loader.setListener(null);
        Loadable.Listener gone = loadable -> told++;
        WeakReference<Object> probe = new WeakReference<>(gone);
        loader.setListener(gone);
        gone = null;
        // Collection isn't guaranteed, so GC is retried up to 50 times while the weak probe still
        // holds the lambda.
        for (int i = 0; i < 50 && probe.get() != null; i++) {
            System.gc();
        }
        loader.setFinished(true);
        idleMainLooper();
        assertEquals(0, told);
    }
}
