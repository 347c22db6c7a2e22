package unnamed

/** A dialog button action; CANCEL does nothing beyond the dismissal every button brings. */
enum class DialogCallback : Runnable {
    CANCEL;

    override fun run() {}
}
