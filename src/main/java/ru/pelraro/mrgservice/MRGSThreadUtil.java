/*
 * Runs work on a shared cached thread pool and posts results back to the main looper. The
 * two-argument invokeInBackground chains both steps.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.optional.Optional;

public final class MRGSThreadUtil {
    /**
     * A cached pool creates threads on demand and reuses idle ones, so tasks can run in parallel
     * and in no set order.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private MRGSThreadUtil() {}

    public static void invokeInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /** Runs the task in the background and hands its result, or empty if it failed, to the action on the UI thread. */
    public static <T> void invokeInBackground(final Callable<T> task, final MRGSAction<T> action) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                // A task that throws and a task that returns null both end as an empty Optional,
                // so the action cannot tell them apart.
                T result = null;
                try {
                    result = task.call();
                } catch (Throwable e) {
                    MRGSLog.error("MRGSThreadUtil background task failed", e);
                }
                final Optional<T> value = Optional.ofNullable(result);
                // The action is posted in every case, including after a failure.
                invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        action.execute(value);
                    }
                });
            }
        });
    }

    public static void invokeInUiThread(Runnable runnable) {
        // post always queues the runnable, even when called on the main thread, so it runs later
        // rather than inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
