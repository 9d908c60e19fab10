package ru.pelraro.android.mytarget.core.async;

import android.content.Context;

public interface Loadable {
    int getErrorCount();

    boolean isFinished();

    int getProgress();

    void setListener(Listener listener);

    void start(Context context);

    // Told on the main thread when a load finishes or fails
    interface Listener {
        void onLoadingComplete(Loadable loadable);
    }
}
