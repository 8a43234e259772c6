package tv.belsario.metrics

/**
 * Central entry point for accessing the app-wide [IMetrics] instance.
 */
object BelsarioMetricsProvider {
    /**
     * The metrics instance used throughout the client library.
     * This is a singleton: the same instance is returned on every call.
     */
    val belsarioMetrics: IMetrics = BelsarioMetrics()
}
