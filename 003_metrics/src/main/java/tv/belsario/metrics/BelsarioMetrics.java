/*
 * Public metrics entry point. It picks one concrete IMetrics implementation at construction and
 * passes every log call to it on a background thread, so callers never block on property merging
 * or network work.
 */
package tv.belsario.metrics;

import android.content.Context;

import androidx.annotation.NonNull;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.controller.IDUtils;
import tv.belsario.metrics.internal.ReceiverMetricsImpl;
import tv.belsario.metrics.internal.SenderMetricsImpl;
import tv.belsario.utils.Async.AsyncManager;

public class BelsarioMetrics implements IMetrics {

    @NonNull
    private final IMetrics metricsImpl;

    public BelsarioMetrics(@NonNull Context application, @NonNull final ConfigManager configManager) {
        metricsImpl = createMetricsImpl(application, configManager);
    }

    @NonNull
    private IMetrics createMetricsImpl(@NonNull Context context, @NonNull final ConfigManager configManager){
        // The choice is made once per instance, because the result is stored in a final field.
        // SenderMetricsImpl is used when IDUtils.isTypeRemote() is true and ReceiverMetricsImpl
        // otherwise.
        if(IDUtils.isTypeRemote()){
            return new SenderMetricsImpl(context, configManager);
        }
        return new ReceiverMetricsImpl(context, configManager);
    }

    @Override
    public void log(final MetricsEvent event, final MetricsProperties properties) {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                metricsImpl.log(event, properties);
            }
        });
    }

}
