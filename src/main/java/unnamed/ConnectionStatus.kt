package unnamed

/** The connection level under the name the status listeners of the screens use (Kotlin only; Java writes ConnectionLevel). */
typealias ConnectionStatus = ConnectionLevel
