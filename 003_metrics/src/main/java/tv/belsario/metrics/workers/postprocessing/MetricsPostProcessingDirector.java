/*
 * Builds the post-processing list of metrics workers in a fixed order: the disable check, filter
 * rules, dedup, and last the in-app notification broadcast.
 */
package tv.belsario.metrics.workers.postprocessing;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;

import tv.belsario.metrics.workers.MetricsDirector;
import tv.belsario.metrics.workers.MetricsWorker;
import tv.belsario.metrics.workers.actionrules.dedup.MetricsDedupWorker;
import tv.belsario.metrics.workers.actionrules.filter.MetricsFilterWorker;
import tv.belsario.metrics.workers.disable.MetricsDisableWorker;
import tv.belsario.metrics.workers.notification.MetricsNotificationWorker;

public class MetricsPostProcessingDirector extends MetricsDirector {

    public MetricsPostProcessingDirector(Context context) {
        workers = new ArrayList<>();
        workers.add(new MetricsDisableWorker());
        workers.add(new MetricsFilterWorker());
        // Dedup comes from its shared instance, so every director built here holds the same dedup
        // worker object.
        workers.add(MetricsDedupWorker.getInstance());
        workers.add(new MetricsNotificationWorker(context));
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    ArrayList<MetricsWorker> testGetWorkers() {
        // Returns the live list rather than a copy, so a test that edits it changes this
        // director's workers.
        return workers;
    }
}
