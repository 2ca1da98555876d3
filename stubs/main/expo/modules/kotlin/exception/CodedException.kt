// Stand-in for expo-modules-core's CodedException: an error that reaches JavaScript as its code and message.
package expo.modules.kotlin.exception

/**
 * An error with a [code] that JavaScript reads. Without a given code, the code is made from the class
 * name: `ReactContextLostException` gives `ERR_REACT_CONTEXT_LOST`.
 */
open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  private var givenCode: String? = null

  constructor(code: String, message: String?, cause: Throwable?) : this(message, cause) {
    givenCode = code
  }

  val code: String
    get() = givenCode ?: codeOf(javaClass)

  companion object {
    fun codeOf(type: Class<*>): String {
      val words = type.simpleName.removeSuffix("Exception")
        .replace(Regex("([a-z0-9])([A-Z])"), "$1_$2")
        .uppercase()
      return if (words.isEmpty()) "ERR_UNEXPECTED" else "ERR_$words"
    }

    /** The error JavaScript sees for [error]: itself when coded, else `ERR_UNEXPECTED`. */
    fun from(error: Throwable): CodedException =
      error as? CodedException ?: CodedException("ERR_UNEXPECTED", error.toString(), error)
  }
}
