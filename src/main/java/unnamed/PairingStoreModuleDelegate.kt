package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager
import android.security.keystore.UserNotAuthenticatedException
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * PairingStore's storage. Connections and tokens (per connection id and per cloud account id) are
 * kept in EncryptedSharedPreferences under an AES256-GCM master key of the Android Keystore; the
 * cloud account descriptors and the chat preferences are plain preference files.
 *
 * Every call does its storage work on the IO dispatcher and returns `map` of the result. Before the
 * user's first unlock, or when the keystore wants the user to authenticate, a call answers locked;
 * a crypto or IO failure answers unavailable with the exception as the reason. Nothing throws.
 */
class PairingStoreModuleDelegate(private val context: () -> Context) {
  private val provider = PreferenceProvider(context)

  @Volatile
  private var secureStore: SharedPreferences? = null

  suspend fun <R> readConnections(map: (JsonReadResult) -> R): R =
    map(readJson { secure().getString(CONNECTIONS, null) })

  suspend fun <R> writeConnections(connections: String, map: (WriteResult) -> R): R =
    map(write(isJson(connections)) { secure().edit().putString(CONNECTIONS, connections) })

  suspend fun <R> readToken(connectionId: String, map: (LookupResult) -> R): R =
    map(lookup(TOKEN + connectionId))

  suspend fun <R> writeToken(connectionId: String, token: String, map: (WriteResult) -> R): R =
    map(writeSecret(TOKEN, connectionId, token))

  suspend fun <R> removeToken(connectionId: String, map: (LookupResult) -> R): R =
    map(remove(TOKEN + connectionId))

  suspend fun <R> readCloudAccounts(map: (JsonReadResult) -> R): R =
    map(
      readJson {
        prefsLoad<CloudAccounts>(0)(this).takeIf { it.active != null || it.waiting != null }
          ?.let { Json.encodeToString(CloudAccounts.serializer(), it) }
      },
    )

  /** A null [value] removes the active account. */
  suspend fun <R> writeCloudActive(value: String?, map: (WriteResult) -> R): R =
    map(writeCloud(CLOUD_ACTIVE, value))

  /** A null [value] removes the waiting accounts. */
  suspend fun <R> writeCloudWaiting(value: String?, map: (WriteResult) -> R): R =
    map(writeCloud(CLOUD_WAITING, value))

  suspend fun <R> readCloudToken(accountId: String, map: (LookupResult) -> R): R =
    map(lookup(CLOUD_TOKEN + accountId))

  suspend fun <R> writeCloudToken(accountId: String, token: String, map: (WriteResult) -> R): R =
    map(writeSecret(CLOUD_TOKEN, accountId, token))

  suspend fun <R> removeCloudToken(accountId: String, map: (LookupResult) -> R): R =
    map(remove(CLOUD_TOKEN + accountId))

  suspend fun <R> readPreferences(map: (JsonReadResult) -> R): R =
    map(
      readJson {
        prefsLoad<ChatPreferences>(1)(this).takeIf { it != NO_PREFERENCES }
          ?.let { Json.encodeToString(ChatPreferences.serializer(), it) }
      },
    )

  /** PrefsLoadCoroutine of [kind]: 0 reads the cloud accounts, 1 the chat preferences. */
  @Suppress("UNCHECKED_CAST")
  private fun <T> prefsLoad(kind: Int) = PrefsLoadCoroutine(provider, null, kind) as suspend CoroutineScope.() -> T

  /** Opens the secure store once; a failed open is tried again on the next call. */
  @Suppress("DEPRECATION")
  private fun secure(): SharedPreferences =
    secureStore ?: synchronized(this) {
      secureStore ?: context().let { context ->
        EncryptedSharedPreferences.create(
          context,
          SECURE_FILE,
          MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).also { secureStore = it }
      }
    }

  private suspend fun readJson(body: suspend CoroutineScope.() -> String?): JsonReadResult =
    attempt(JsonReadLocked, ::JsonReadUnavailable) { body()?.let(::JsonReadFound) ?: JsonReadMissing }

  private suspend fun lookup(key: String): LookupResult =
    attempt(LookupLocked, ::LookupUnavailable) { secure().getString(key, null)?.let(::Found) ?: Missing }

  private suspend fun remove(key: String): LookupResult =
    attempt(LookupLocked, ::LookupUnavailable) {
      val store = secure()
      val token = store.getString(key, null)
      when {
        token == null -> Missing
        store.edit().remove(key).commit() -> Found(token)
        else -> LookupUnavailable("$SECURE_FILE could not be written")
      }
    }

  private suspend fun writeSecret(prefix: String, id: String, token: String): WriteResult =
    write(id.isNotBlank() && token.isNotBlank()) { secure().edit().putString(prefix + id, token) }

  private suspend fun writeCloud(key: String, value: String?): WriteResult =
    write(value == null || isJson(value)) {
      PreferenceProvider.getPreferences(provider, CLOUD_FILE).edit().apply {
        if (value == null) remove(key) else putString(key, value)
      }
    }

  /** Commits the edit when the input is [valid]; a commit that fails is unavailable. */
  private suspend fun write(valid: Boolean, edit: () -> SharedPreferences.Editor): WriteResult =
    if (!valid) {
      WriteInvalid
    } else {
      attempt(WriteLocked, ::WriteUnavailable) {
        if (edit().commit()) WriteWritten else WriteUnavailable("the preferences file could not be written")
      }
    }

  private suspend fun <T> attempt(locked: T, unavailable: (String) -> T, body: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.IO) {
      try {
        if (context().getSystemService(UserManager::class.java)?.isUserUnlocked == false) locked else body()
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        if (generateSequence<Throwable>(error) { it.cause }.any { it is UserNotAuthenticatedException }) {
          locked
        } else {
          unavailable(error.toString())
        }
      }
    }

  private fun isJson(text: String): Boolean = runCatching { isJson(Json.parseToJsonElement(text)) }.getOrDefault(false)

  /** The parser takes an unquoted word as a literal; JSON's only unquoted literals are true, false, null and numbers. */
  private fun isJson(element: JsonElement): Boolean =
    when (element) {
      is JsonObject -> element.values.all(::isJson)
      is JsonArray -> element.all(::isJson)
      is JsonPrimitive -> element.isString || JSON_LITERAL.matches(element.content)
    }

  private companion object {
    /** The encrypted file; its Tink keysets are kept in the same file. */
    const val SECURE_FILE = "openmaus.pairing-store"
    const val CONNECTIONS = "connections"
    const val TOKEN = "token."
    const val CLOUD_TOKEN = "cloud.token."
    const val CLOUD_FILE = "openmaus.cloud"
    const val CLOUD_ACTIVE = "companion.cloud.account.v1"
    const val CLOUD_WAITING = "companion.cloud.accounts.waiting.v1"
    val NO_PREFERENCES = ChatPreferences(null, null, null, emptyMap(), null)
    val JSON_LITERAL = Regex("""true|false|null|-?(0|[1-9]\d*)(\.\d+)?([eE][+-]?\d+)?""")
  }
}
