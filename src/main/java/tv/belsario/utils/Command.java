package tv.belsario.utils;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A unit of asynchronous work. execute runs action once; the callback hears only the first report,
 * whether it comes from action or from the timeout, and every later report is ignored.
 */
public abstract class Command<T> {

    private static final String LOG_TAG = "Command";

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "belsario-command-timeout");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Zero by default, so there is no timeout unless setTimeout is called.
     */
    private long timeoutMs = 0;

    /**
     * When action has not reported within timeoutMs, the callback gets onFailure with error
     * "EXCEEDED_TIMEOUT". Zero or less waits for ever.
     */
    public void setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void execute(@NonNull final ICommandCallback<T> callback) {
        // One flag per execute call: whichever of action or the timer sets it first is the only
        // one that reports.
        final AtomicBoolean reported = new AtomicBoolean(false);
        // Scheduled before action runs, so an action that takes too long still gets timed out.
        final ScheduledFuture<?> timeout = timeoutMs <= 0 ? null : TIMER.schedule(() -> {
            if (reported.compareAndSet(false, true)) {
                Logger.w(LOG_TAG, getClass().getSimpleName() + " exceeded its timeout of " + timeoutMs + " ms");
                // Runs on the one shared timer thread, so a slow callback here delays every other
                // command's timeout.
                callback.onFailure(BelsarioError.newError("EXCEEDED_TIMEOUT", "No result within " + timeoutMs + " ms"));
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);

        // Action may report on any thread, even before execute returns.
        action(new ICommandCallback<T>() {
            @Override
            public void onSuccess(T result) {
                if (reported.compareAndSet(false, true)) {
                    // cancel(false) leaves a timer task that is already running alone; the flag
                    // already stops it from reporting.
                    cancel(timeout);
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(BelsarioError error) {
                if (reported.compareAndSet(false, true)) {
                    cancel(timeout);
                    callback.onFailure(error);
                }
            }
        });
    }

    private static void cancel(ScheduledFuture<?> timeout) {
        if (null != timeout) {
            timeout.cancel(false);
        }
    }

    /**
     * The work itself; it reports its result to callback once.
     */
    protected abstract void action(@NonNull ICommandCallback<T> callback);
}
