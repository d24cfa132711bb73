package xyz.alsanex.sharesdk;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a Runnable on the Android main thread, on a shared fixed thread pool, or on a new thread.
 * The executors and Handler are static and shared by all callers, and the singleton instance has
 * no state of its own.
 */
public class TaskScheduler {
    private static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Pool size is twice the processor count plus two; for example, 4 cores give 10 threads.
     */
    private static final ExecutorService threadPool = Executors.newFixedThreadPool(((Runtime.getRuntime().availableProcessors() * 2) + 2));
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static TaskScheduler instance;

    private TaskScheduler() {
    }


    public static TaskScheduler getInstance() {

        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs before this returns; elsewhere it is queued and
        // runs later.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void runOnPool(Runnable runnable) {
        threadPool.execute(runnable);
    }

    public void runOnNewThread(Runnable runnable) {
        new Thread(runnable).start();
    }
}
