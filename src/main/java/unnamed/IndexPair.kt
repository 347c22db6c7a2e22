package unnamed

data class IndexPair(val first: Any, val second: Any)
