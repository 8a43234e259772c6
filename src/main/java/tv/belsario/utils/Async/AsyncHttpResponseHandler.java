package tv.belsario.utils.Async;

/**
 * Hears how an AsyncHttp request ended: onSuccess for a 2xx answer, onFailure for any other
 * answer or an I/O error (statusCode 0 when no answer came).
 */
public interface AsyncHttpResponseHandler {

    void onSuccess(int statusCode, Header[] headers, byte[] response);

    /**
     * errorResponse is null when reading failed, and empty when the server sent no body.
     */
    void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e);
}
