/*
 * Runs an ordered list of workers one after another for each metrics event. Each worker starts
 * only after the previous one reports success through its callback. The caller's callback gets
 * onSuccess once every worker has succeeded, or the first worker's failure, after which no later
 * worker runs. Subclasses own the workers list and must fill it before update is called.
 */
package tv.belsario.metrics.workers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

/**
 * A MetricsDirector is a worker that directs the update to a list of one or more ordered
 * MetricsWorkers.
 *
 */
public abstract class MetricsDirector extends MetricsWorker {

    private static final String LOG_TAG = MetricsDirector.class.getSimpleName();

    @NonNull
    protected ArrayList<MetricsWorker> workers;

    @Override
    public void update(@NonNull final String event,
                       @NonNull final JSONObject attributes,
                       @Nullable final JSONObject objects,
                       @Nullable final ICommandCallback<Object> callback
    ) throws JSONException {
        // Logs the event and runs this director's own three-argument hook. Passing null stops the
        // base class from reporting success before the workers have run.
        super.update(event, attributes, objects, null);

        // A MetricsDirector reports back success if all the directed workers have completed successfully
        update(event, attributes, objects, 0, callback);
    }

    // ----------------------------------------------------------------------------------------
    // Private methods
    // ----------------------------------------------------------------------------------------

    private void update(@NonNull final String event,
                        @NonNull final JSONObject attributes,
                        @Nullable final JSONObject objects,
                        final int index,
                        @Nullable final ICommandCallback<Object> callback
    ) throws JSONException {

        // Example with three workers: indexes 0, 1 and 2 each run a worker, then index 3 reaches
        // this branch and reports success. An empty list reports success at once.
        if (index >= workers.size()) {
            if (null != callback) {
                // All done
                callback.onSuccess(null);
            }
            return;
        }

        MetricsWorker worker = workers.get(index);
        final int nextIndex = index + 1;
        // Each success moves to the next index from inside the callback, so workers that complete
        // synchronously nest these calls one level per worker.
        worker.update(event, attributes, objects, new ICommandCallback<Object>() {
            @Override
            public void onFailure(BelsarioError error) {
                if (null != callback) {
                    callback.onFailure(error);
                }
            }

            @Override
            public void onSuccess(@Nullable Object object) {
                try {
                    update(event, attributes, objects, nextIndex, callback);
                } catch (JSONException e) {
                    // A JSONException from a later step is only logged here, so the caller's
                    // callback receives neither success nor failure.
                    Logger.e(LOG_TAG, "Exception while calling iterative update method", e);
                }
            }
        });
    }

}
