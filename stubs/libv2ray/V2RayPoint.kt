// Stand-in for the native V2Ray core (libv2ray): it keeps the config and the running flag only.
package libv2ray

class V2RayPoint {
    var configureFileContent: String = ""
    @Volatile
    var isRunning = false
        private set

    fun runLoop(preferIPv6: Boolean) {
        isRunning = true
    }

    fun stopLoop() {
        isRunning = false
    }
}
