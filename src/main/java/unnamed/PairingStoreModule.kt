/*
 * Exposes an Expo native module named "PairingStore" whose async functions pass their arguments to
 * a lazily built delegate. Each function turns the delegate's result into a string map with a
 * "status" key, plus "value", "token" or "reason" when the result carries one. Token-style calls
 * share the two private mappers, while each JSON read repeats the same inline mapping. Only
 * describe answers without the delegate.
 */
package unnamed

import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

internal class PairingStoreModule : Module() {
  /**
   * The delegate is built on the first JS call rather than at construction, and catalyst() runs
   * only when the delegate invokes the lambda.
   */
  private val delegate by lazy { PairingStoreModuleDelegate { catalyst() } }

  override fun definition() = ModuleDefinition {
    Name("PairingStore")

    // Returns fixed metadata and never touches storage, so it works even when the delegate would
    // report locked or unavailable.
    AsyncFunction("describe") Coroutine { ->
      mapOf(
        "platform" to "android",
        "secureStore" to "EncryptedSharedPreferences",
        "keychainGroup" to "expo",
        "persistence" to "real",
      )
    }

    // This four-way mapping is repeated in readCloudAccounts and readPreferences, so a change to
    // the JSON read statuses must be made in all three places.
    AsyncFunction("readConnections") Coroutine { ->
      delegate.readConnections { result ->
        when (result) {
          is JsonReadFound -> mapOf("status" to "found", "value" to result.value)
          JsonReadMissing -> mapOf("status" to "missing")
          JsonReadLocked -> mapOf("status" to "locked")
          is JsonReadUnavailable -> mapOf("status" to "unavailable", "reason" to result.reason)
        }
      }
    }

    // The JSON string is forwarded unparsed, and the "invalid" status comes only from the
    // delegate's WriteInvalid result.
    AsyncFunction("writeConnections") Coroutine { connections: String ->
      delegate.writeConnections(connections) { result ->
        when (result) {
          WriteWritten -> mapOf("status" to "written")
          WriteLocked -> mapOf("status" to "locked")
          WriteInvalid -> mapOf("status" to "invalid")
          is WriteUnavailable -> mapOf("status" to "unavailable", "reason" to result.reason)
        }
      }
    }

    AsyncFunction("readToken") Coroutine { connectionId: String ->
      delegate.readToken(connectionId) { result -> result.toLookupStatusMap() }
    }

    AsyncFunction("writeToken") Coroutine { connectionId: String, token: String ->
      delegate.writeToken(connectionId, token) { result -> result.toWriteStatusMap() }
    }

    // Removal reports its outcome through the lookup mapper, so JS sees the same found, missing,
    // locked or unavailable statuses as a token read.
    AsyncFunction("removeToken") Coroutine { connectionId: String ->
      delegate.removeToken(connectionId) { result -> result.toLookupStatusMap() }
    }

    AsyncFunction("readCloudAccounts") Coroutine { ->
      delegate.readCloudAccounts { result ->
        when (result) {
          is JsonReadFound -> mapOf("status" to "found", "value" to result.value)
          JsonReadMissing -> mapOf("status" to "missing")
          JsonReadLocked -> mapOf("status" to "locked")
          is JsonReadUnavailable -> mapOf("status" to "unavailable", "reason" to result.reason)
        }
      }
    }

    // A null from JS is forwarded to the delegate unchanged. writeCloudWaiting below does the
    // same.
    AsyncFunction("writeCloudActive") Coroutine { value: String? ->
      delegate.writeCloudActive(value) { result -> result.toWriteStatusMap() }
    }

    AsyncFunction("writeCloudWaiting") Coroutine { value: String? ->
      delegate.writeCloudWaiting(value) { result -> result.toWriteStatusMap() }
    }

    AsyncFunction("readCloudToken") Coroutine { accountId: String ->
      delegate.readCloudToken(accountId) { result -> result.toLookupStatusMap() }
    }

    AsyncFunction("writeCloudToken") Coroutine { accountId: String, token: String ->
      delegate.writeCloudToken(accountId, token) { result -> result.toWriteStatusMap() }
    }

    AsyncFunction("removeCloudToken") Coroutine { accountId: String ->
      delegate.removeCloudToken(accountId) { result -> result.toLookupStatusMap() }
    }

    AsyncFunction("readPreferences") Coroutine { ->
      delegate.readPreferences { result ->
        when (result) {
          is JsonReadFound -> mapOf("status" to "found", "value" to result.value)
          JsonReadMissing -> mapOf("status" to "missing")
          JsonReadLocked -> mapOf("status" to "locked")
          is JsonReadUnavailable -> mapOf("status" to "unavailable", "reason" to result.reason)
        }
      }
    }
  }

  /**
   * As an expression this when has no else branch, so a new LookupResult subtype will not compile
   * until it gets a mapping here.
   */
  private fun LookupResult.toLookupStatusMap(): Map<String, String> =
    when (this) {
      is Found -> mapOf("status" to "found", "token" to token)
      Missing -> mapOf("status" to "missing")
      LookupLocked -> mapOf("status" to "locked")
      is LookupUnavailable -> mapOf("status" to "unavailable", "reason" to reason)
    }

  /**
   * Also exhaustive with no else. Any new WriteResult subtype must be mapped both here and in the
   * inline when of writeConnections.
   */
  private fun WriteResult.toWriteStatusMap(): Map<String, String> =
    when (this) {
      WriteWritten -> mapOf("status" to "written")
      WriteLocked -> mapOf("status" to "locked")
      WriteInvalid -> mapOf("status" to "invalid")
      is WriteUnavailable -> mapOf("status" to "unavailable", "reason" to reason)
    }
}
