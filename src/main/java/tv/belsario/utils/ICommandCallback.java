package tv.belsario.utils;

/**
 * Receives the one result of an asynchronous call: a value, or the error that stopped it.
 */
public interface ICommandCallback<T> {

    void onSuccess(T result);

    /**
     * error may be null, so callers read it with null-safe access.
     */
    void onFailure(BelsarioError error);
}
