package unnamed

/** Two values handed on together. */
data class NamedValue<A, B>(val first: A, val second: B)
