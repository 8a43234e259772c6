package tv.belsario.metrics.workers.actionrules;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.metrics.workers.MetricsWorker;
import tv.belsario.utils.ActionRules;
import tv.belsario.utils.ICommandCallback;

/**
 *
 * A base class for action rules based workers. MetricsActionRulesWorkers will
 *   match the configured action rules and then route the event to the configured
 *   actions.
 *
 */
public abstract class MetricsBaseActionRulesWorker extends MetricsWorker {

    /**
     * This config path chooses which feature settings this worker matches against; an empty path
     * turns the worker off.
     */
    private final String actionRulesConfigPath;

    public MetricsBaseActionRulesWorker(@NonNull String actionRulesConfigPath) {
        this.actionRulesConfigPath = actionRulesConfigPath;
    }

    @Override
    public void update(
            @NonNull String event,
            @NonNull JSONObject attributes,
            @Nullable JSONObject objects,
            @Nullable ICommandCallback<Object> callback
    ) throws JSONException {

        logEvent(event, attributes, null);

        // if this worker or action does not have acionRules config
        //   skip action
        if (TextUtils.isEmpty(actionRulesConfigPath)) {
            // A worker that is skipped still reports success, so a director goes on to the next
            // worker.
            completeWithSuccess(callback);
            return;
        }

        // if there is no config for rules matching
        //   skip action
        JSONObject actionRulesConfig =
                ConfigManager.getInstance().getFeatureJSONObjectConfig(
                        actionRulesConfigPath, new JSONObject());
        // A missing config falls back to an empty object, and that counts the same as having no
        // rules.
        if (actionRulesConfig.length() == 0) {
            completeWithSuccess(callback);
            return;
        }

        // Build the action rules and the key values they are matched against
        ActionRules actionRules = new ActionRules(actionRulesConfig);

        // Copying the attributes lets the "event" key be added, and lets doAction change
        // keyValues, without touching the caller's attributes.
        JSONObject keyValues = new JSONObject(attributes.toString());
        // This put replaces any attribute that is already named "event".
        keyValues.put("event", event);

        // if the rules do not match the attr
        //   skip action
        boolean doesMatch = actionRules.matches(keyValues);
        if (!doesMatch) {
            completeWithSuccess(callback);
            return;
        }

        JSONObject actionParams = actionRules.getActionParams();

        // Do action here, rules have matched
        doAction(actionParams, keyValues, callback);
    }

    /**
     * Abstract method that will be called with the action params for matched rules
     * Action code should be implemented in this method. The action should call
     *   the callback after completing its action.
     */
    public abstract void doAction(@Nullable JSONObject actionParams,
                                  @NonNull JSONObject keyValues,
                                  @Nullable ICommandCallback<Object> callback) throws JSONException;

    /**
     * Gives the same success to every path that takes no action, and does nothing when the
     * callback is null.
     */
    protected void completeWithSuccess(@Nullable ICommandCallback<Object> callback) {
        if (null != callback) {
            callback.onSuccess(null);
        }
    }
}
