package tv.belsario.utils.Async;

/**
 * One header of an HTTP answer.
 */
public class Header {

    public final String name;

    public final String value;

    /**
     * Package-private, so Headers are built only inside tv.belsario.utils.Async.
     */
    Header(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
