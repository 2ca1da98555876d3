/*
 * Tests the PairingStore module, called through js.call, by the status maps it returns: missing,
 * written, found, invalid, locked or unavailable, some with a value, token or reason. Every test
 * works on the application's real shared preference files under Robolectric, so a write is seen by
 * later calls and by the prefs helper. Secrets go into an encrypted preference file whose raw XML
 * the tests read. readPreferences is fed by seeding plain preference files directly. Booting js
 * again models a new process opening the same stores.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.os.UserManager
import com.norverio.companion.R
import com.norverio.javascript.JavaScript
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class PairingStoreModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Kept as var so a test can boot a second runtime over the same files.
   */
  private var js = JavaScript.boot(app) {}

  /**
   * The vararg array becomes a list, and a null argument stays in place.
   */
  private fun call(function: String, vararg args: Any?) = js.call("PairingStore", function, args.toList())

  /**
   * Builds the expected result map: the status entry first, then any extra pairs.
   */
  private fun status(status: String, vararg more: Pair<String, String>) = mapOf("status" to status, *more)

  private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

  /**
   * Android stores the preferences named openmaus.pairing-store in this XML file under
   * shared_prefs.
   */
  private val secureFile get() = File(app.applicationInfo.dataDir, "shared_prefs/openmaus.pairing-store.xml")

  @Test
  fun describeAnswersItsFourFields() {
    assertEquals(
      mapOf("platform" to "android", "secureStore" to "EncryptedSharedPreferences", "keychainGroup" to "expo", "persistence" to "real"),
      call("describe"),
    )
  }

  @Test
  fun connectionsAreWrittenAndReadBack() {
    // A fresh store answers missing, not found with an empty value.
    assertEquals(status("missing"), call("readConnections"))
    val connections = """[{"id":"c1","name":"Desk"}]"""
    assertEquals(status("written"), call("writeConnections", connections))
    assertEquals(status("found", "value" to connections), call("readConnections"))
    // Text that is not JSON is rejected, and the next read shows the earlier list survived.
    assertEquals(status("invalid"), call("writeConnections", "[{not json"))
    assertEquals(status("found", "value" to connections), call("readConnections"))
  }

  @Test
  fun tokensAreKeptEncryptedAndRemoved() {
    assertEquals(status("written"), call("writeToken", "c1", "secret-token-1"))
    assertEquals(status("found", "token" to "secret-token-1"), call("readToken", "c1"))
    // The token text must not appear in plain form anywhere in the encrypted file.
    assertFalse(secureFile.readText().contains("secret-token-1"))
    // A new process opens the same file with the keystore's key.
    js = JavaScript.boot(app) {}
    // Removing a token returns the value it removed.
    assertEquals(status("found", "token" to "secret-token-1"), call("removeToken", "c1"))
    // A second remove finds nothing and answers missing rather than failing.
    assertEquals(status("missing"), call("removeToken", "c1"))
    assertEquals(status("missing"), call("readToken", "c1"))
  }

  @Test
  fun cloudAccountsAndCloudTokens() {
    assertEquals(status("missing"), call("readCloudAccounts"))
    assertEquals(status("written"), call("writeCloudActive", """{"id":"a1"}"""))
    assertEquals(status("written"), call("writeCloudWaiting", """[{"id":"a2"}]"""))
    // Both cloud entries come back as JSON strings inside one object.
    assertEquals(
      status("found", "value" to """{"active":"{\"id\":\"a1\"}","waiting":"[{\"id\":\"a2\"}]"}"""),
      call("readCloudAccounts"),
    )
    assertEquals(status("written"), call("writeCloudActive", null))
    // Clearing the active account stores JSON null while the waiting list is kept.
    assertEquals(status("found", "value" to """{"active":null,"waiting":"[{\"id\":\"a2\"}]"}"""), call("readCloudAccounts"))
    assertEquals(status("written"), call("writeCloudWaiting", null))
    // With both entries cleared, the read answers missing.
    assertEquals(status("missing"), call("readCloudAccounts"))

    assertEquals(status("written"), call("writeCloudToken", "a1", "cloud-1"))
    // Cloud tokens are kept apart from connection tokens, so the same id finds nothing here.
    assertEquals(status("missing"), call("readToken", "a1"))
    assertEquals(status("found", "token" to "cloud-1"), call("readCloudToken", "a1"))
    assertEquals(status("found", "token" to "cloud-1"), call("removeCloudToken", "a1"))
    assertEquals(status("missing"), call("readCloudToken", "a1"))
  }

  @Test
  fun preferencesReadTheStoredFlags() {
    assertEquals(status("missing"), call("readPreferences"))
    // Keys carry the companion.prefs. prefix, which the output drops; appearanceSkin is stored as
    // an int and comes back as null.
    prefs("openmaus.chat-preferences").edit()
      .putString("companion.prefs.rosterDensity", "compact")
      .putString("companion.prefs.quickReplies", """["ok"]""")
      .putInt("companion.prefs.appearanceSkin", 3)
      .commit()
    prefs("openmaus.always_on").edit().putBoolean("enabled", true).commit()
    // Only boolean values under enabled. with a non-empty suffix reach phoneApps: the string under
    // enabled.mail, the bare enabled. key and the unprefixed sms key are all left out.
    prefs("openmaus.phoneapps").edit()
      .putBoolean("enabled.sms", true)
      .putBoolean("enabled.calls", false)
      .putString("enabled.mail", "yes")
      .putBoolean("enabled.", true)
      .putBoolean("sms", true)
      .commit()
    val found = call("readPreferences") as Map<*, *>
    assertEquals("found", found["status"])
    assertEquals(
      Json.parseToJsonElement(
        """{"rosterDensity":"compact","quickReplies":"[\"ok\"]","alwaysOn":true,""" +
          """"phoneApps":{"sms":true,"calls":false},"appearanceSkin":null}""",
      ),
      Json.parseToJsonElement(found["value"] as String),
    )

    // This adds 70 more flags to sms and calls, 72 in total, and the output holds at most 64 of
    // them.
    prefs("openmaus.phoneapps").edit().apply { repeat(70) { putBoolean("enabled.app$it", true) } }.commit()
    val capped = Json.parseToJsonElement((call("readPreferences") as Map<*, *>)["value"] as String)
    assertEquals(64, capped.jsonObject["phoneApps"]!!.jsonObject.size)
  }

  @Test
  fun badInputIsInvalidAndNothingIsStored() {
    // Each case has an empty or blank id or token, or malformed JSON.
    for ((function, args) in listOf(
      "writeToken" to listOf("", "t"),
      "writeToken" to listOf("c1", " "),
      "writeCloudToken" to listOf(" ", "t"),
      "writeCloudActive" to listOf("not json"),
      "writeCloudWaiting" to listOf("{"),
      "writeConnections" to listOf("oops"),
      "writeCloudWaiting" to listOf("""[{"id":acct-7}]"""),
    )) {
      // The function name and arguments form the assertion message, so a failure shows which case
      // broke.
      assertEquals(function + args, status("invalid"), js.call("PairingStore", function, args))
    }
    assertEquals(status("missing"), call("readCloudAccounts"))
    assertEquals(status("missing"), call("readConnections"))
    // Reading with an empty id answers missing, not invalid.
    assertEquals(status("missing"), call("readToken", ""))
    // Any JSON value is accepted at the top level, including scalars and null.
    for (text in listOf("[]", "\"quoted\"", "true", "-3.5e2", "null")) {
      assertEquals(text, status("written"), call("writeConnections", text))
    }
  }

  @Test
  fun lockedUserAnswersLockedEverywhere() {
    // A token is stored before the lock, so the read after unlocking can find it.
    call("writeToken", "c1", "t")
    // The shadow UserManager lets the test switch the user's unlocked state.
    val users = shadowOf(app.getSystemService(UserManager::class.java))
    users.setUserUnlocked(false)
    assertEquals(status("locked"), call("readConnections"))
    assertEquals(status("locked"), call("writeConnections", "[]"))
    assertEquals(status("locked"), call("readToken", "c1"))
    assertEquals(status("locked"), call("removeCloudToken", "a1"))
    // Even a null write answers locked, so the lock is checked before the arguments.
    assertEquals(status("locked"), call("writeCloudActive", null))
    assertEquals(status("locked"), call("readPreferences"))
    users.setUserUnlocked(true)
    assertEquals(status("found", "token" to "t"), call("readToken", "c1"))
  }

  @Test
  fun unreadableStoresAnswerUnavailableWithAReason() {
    // Writing junk into the encryption library's keyset entry makes the secure store unreadable;
    // the reason names the keyset.
    prefs("openmaus.pairing-store").edit().putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "zz").commit()
    val corrupt = call("readToken", "c1") as Map<*, *>
    assertEquals("unavailable", corrupt["status"])
    assertTrue(corrupt["reason"].toString(), corrupt["reason"].toString().contains("keyset"))
    // Writes to the broken store fail the same way reads do.
    assertEquals("unavailable", (call("writeConnections", "[]") as Map<*, *>)["status"])

    // An int stored where a string is read gives a ClassCastException, which the reason carries.
    prefs("openmaus.cloud").edit().putInt("companion.cloud.account.v1", 1).commit()
    val wrongType = call("readCloudAccounts") as Map<*, *>
    assertEquals("unavailable", wrongType["status"])
    assertTrue(wrongType["reason"].toString().contains("ClassCastException"))
  }

  @Test
  fun backupRulesLeaveTheSecureStoreOut() {
    // A write makes sure the secure file exists before its name is compared with the rules.
    call("writeConnections", "[]")
    assertTrue(secureFile.exists())
    val info = app.packageManager.getApplicationInfo(app.packageName, 0)
    for (rules in listOf(R.xml.pairing_store_backup_rules, R.xml.pairing_store_data_extraction_rules)) {
      val excluded = mutableListOf<String>()
      val parser = app.resources.getXml(rules)
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType == XmlPullParser.START_TAG && parser.name == "exclude") {
          // Each exclude rule is recorded as domain/path so it can be compared with the file's
          // name.
          excluded += parser.getAttributeValue(null, "domain") + "/" + parser.getAttributeValue(null, "path")
        }
      }
      // Each rules file needs at least one exclude, and every exclude must name the secure
      // preference file and nothing else.
      assertTrue(excluded.toString(), excluded.isNotEmpty() && excluded.all { it == "sharedpref/" + secureFile.name })
    }
    // The manifest's full-backup setting must point at the backup rules checked above.
    assertEquals(R.xml.pairing_store_backup_rules, info.fullBackupContent)
  }
}
