package unnamed

/**
 * A read of a stored JSON text: the text, nothing stored, storage not readable yet, or a failure.
 */
sealed interface JsonReadResult

data class JsonReadFound(val value: String) : JsonReadResult

object JsonReadMissing : JsonReadResult

object JsonReadLocked : JsonReadResult

data class JsonReadUnavailable(val reason: String) : JsonReadResult

/**
 * A read or removal of a token: the token (for a removal, the one removed), nothing stored,
 * storage not readable yet, or a failure.
 */
sealed interface LookupResult

data class Found(val token: String) : LookupResult

object Missing : LookupResult

object LookupLocked : LookupResult

data class LookupUnavailable(val reason: String) : LookupResult

/**
 * A write: stored, storage not writable yet, input refused, or a failure.
 */
sealed interface WriteResult

object WriteWritten : WriteResult

object WriteLocked : WriteResult

object WriteInvalid : WriteResult

data class WriteUnavailable(val reason: String) : WriteResult
