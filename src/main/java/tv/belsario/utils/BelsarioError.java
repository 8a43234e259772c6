package tv.belsario.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An error reported through ICommandCallback: an optional code such as "EXCEEDED_TIMEOUT" and a
 * message for the log.
 */
public class BelsarioError {

    /**
     * Matched by string equality. CollectAttributesCommand, for example, checks it against
     * "EXCEEDED_TIMEOUT".
     */
    @Nullable
    private final String error;

    @NonNull
    private final String message;

    /**
     * Instances come only from the newError factories.
     */
    private BelsarioError(@Nullable String error, @NonNull String message) {
        this.error = error;
        this.message = message;
    }

    /**
     * An error with a message only; getError() is null.
     */
    @NonNull
    public static BelsarioError newError(@NonNull String message) {
        return new BelsarioError(null, message);
    }

    /**
     * A null error gives the same result as the one-argument form.
     */
    @NonNull
    public static BelsarioError newError(@Nullable String error, @NonNull String message) {
        return new BelsarioError(error, message);
    }

    @Nullable
    public String getError() {
        return error;
    }

    @NonNull
    public String getMessage() {
        return message;
    }
}
