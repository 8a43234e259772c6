package tv.belsario.utils.Async;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread, on a shared pool of background threads.
 */
public final class AsyncManager {

    /**
     * Starts a thread per concurrent task and reuses idle ones. Daemon threads don't hold the
     * process open.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "belsario-background");
        thread.setDaemon(true);
        return thread;
    });

    private AsyncManager() {
    }

    /**
     * Tasks have no ordering between them and may run at the same time.
     */
    public static void runInBackground(@NonNull Runnable runnable) {
        BACKGROUND.execute(runnable);
    }
}
