// Stand-in for the native Hysteria client core: it keeps the config it runs with and nothing else.
package libhysteria

object HysteriaClient {
    @Volatile
    var config: String? = null
        private set

    fun start(conf: String) {
        config = conf
    }

    fun stop() {
        config = null
    }
}
