package unnamed

/** Debug messages, written through the platform logger at DEBUG level. */
object DebugLog {
    private val logger = System.getLogger("DebugLog")

    fun log(message: String) = logger.log(System.Logger.Level.DEBUG, message)
}
