// Stand-in for the app's JavaScript code and the system's part: the command language the start reads, one line each.
package com.norverio.javascript

import android.app.NotificationManager
import android.content.Context
import android.os.UserManager
import com.norverio.companion.device.AudioHardware
import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * A line is `word rest`. When `word` names a command below, the command runs with `rest`. Otherwise
 * the line is a call: `Module.function [args]` (args a JSON array, or one JSON value), `Module.name`
 * (a constant, or a function called with no args) or `#tag.function [args]` (a view function).
 * A command adds a line here and its body where it fits.
 */
object Commands {
  val table: MutableMap<String, (JavaScript, String) -> Unit> =
    linkedMapOf(
      "modules" to { js, _ -> js.print("modules " + js.appContext.registry.joinToString(",") { it.name }) },
      "view" to { js, rest -> view(js, rest) },
      "props" to { js, rest -> js.setProps(tag(word(rest)), map(after(rest))).also { js.print("ok") } },
      "drop" to { js, rest -> js.dropView(tag(rest)).also { js.print("ok") } },
      "tick" to { js, rest -> js.tick(rest.trim().toLong()).also { js.print("ok") } },
      "listen" to { js, rest -> js.module(rest.trim()).startObserving().also { js.print("ok") } },
      "show" to { js, rest -> js.show(tag(rest)).also { js.print("ok") } },
      "wait" to { js, rest -> js.print(if (js.waitFor(word(rest), after(rest).ifEmpty { "10000" }.toLong())) "ok" else "timeout") },
      "provider" to Paste::provider,
      "input" to Paste::input,
      "remove" to Paste::remove,
      "paste" to Paste::paste,
      "commit" to Paste::commit,
      "widget" to Widget::update,
      "unlisten" to { js, rest -> js.module(rest.trim()).stopObserving().also { js.print("ok") } },
      "prefs" to { js, rest -> prefs(js, rest).also { js.print("ok") } },
      "user" to { js, rest -> user(js, rest.trim()).also { js.print("ok") } },
      "push" to { js, rest -> Notifications.push(js, map(rest)) },
      "notify" to { js, rest -> Notifications.notify(js, map(rest)) },
      "notifications" to { js, _ -> Notifications.list(js) },
      "picture" to { js, rest -> Notifications.picture(js, rest.trim()) },
      "web-engine" to WebPage::engine,
      "web-load" to WebPage::load,
      "web-request" to WebPage::request,
      "web-navigate" to WebPage::navigate,
      "web-post" to WebPage::post,
      "web-touch" to WebPage::touch,
      "web-renderer" to WebPage::renderer,
      "services" to { js, _ -> Device.of(js).services() },
      "end" to { js, rest -> Device.of(js).end(rest.trim()) },
      "foreground" to { js, _ -> Device.of(js).foreground() },
      "background" to { js, _ -> Device.of(js).background() },
      "broadcast" to { js, rest -> Device.of(js).broadcast(rest.trim()) },
      "activities" to { js, _ -> Device.of(js).activities() },
      "fetch" to { js, rest -> Network.fetch(js, word(rest), map(after(rest))) },
      "network" to { js, rest -> Network.change(js, rest.trim()).also { js.print("ok") } },
      "grant" to { js, rest -> shadowOf(js.app).grantPermissions(rest.trim()).also { js.print("ok") } },
      "mic" to { js, rest -> AudioHardware.speak(File(rest.trim()).readBytes()).also { js.print("ok") } },
      "tap" to { js, rest -> tap(js, rest.trim()).also { js.print("ok") } },
    )

  fun run(js: JavaScript, line: String) {
    val word = word(line)
    val command = table[word]
    if (command != null) {
      command(js, after(line))
    } else {
      call(js, word, after(line))
    }
  }

  /** `Module.function [args]`, `Module.constant` or `#tag.function [args]`. */
  private fun call(js: JavaScript, target: String, rest: String) {
    val dot = target.lastIndexOf('.')
    if (dot <= 0) throw CodedException("ERR_COMMAND", "Unknown command '$target'", null)
    val owner = target.substring(0, dot)
    val member = target.substring(dot + 1)
    val result =
      if (owner.startsWith("#")) {
        js.callView(tag(owner), member, args(rest))
      } else if (rest.isEmpty() && member in js.module(owner).definition.constants) {
        js.constant(owner, member)
      } else {
        js.call(owner, member, args(rest))
      }
    js.print("result " + Json.write(result))
  }

  /** `view Module {props}`: creates the module's view and prints its tag. */
  private fun view(js: JavaScript, rest: String) {
    val tag = js.createView(word(rest), map(after(rest)))
    js.print("view #$tag")
  }

  /** `prefs name {key: value}`: another part of the app writes its plain preference file; null removes a key. */
  private fun prefs(js: JavaScript, rest: String) {
    val editor = js.app.getSharedPreferences(word(rest), Context.MODE_PRIVATE).edit()
    for ((key, value) in map(after(rest))) {
      when (value) {
        null -> editor.remove(key)
        is Boolean -> editor.putBoolean(key, value)
        is String -> editor.putString(key, value)
        is Double -> if (value % 1.0 == 0.0) editor.putInt(key, value.toInt()) else editor.putFloat(key, value.toFloat())
        else -> throw CodedException("ERR_COMMAND", "A preference is a boolean, string or number", null)
      }
    }
    editor.commit()
  }

  /** `user locked|unlocked`: the device's user before the first unlock after boot, or after it. */
  private fun user(js: JavaScript, state: String) {
    if (state != "locked" && state != "unlocked") throw CodedException("ERR_COMMAND", "user locked|unlocked", null)
    shadowOf(js.app.getSystemService(UserManager::class.java)).setUserUnlocked(state == "unlocked")
  }

  /** `tap title`: the user taps the action titled [title] of a notification the device shows; its intent is sent. */
  private fun tap(js: JavaScript, title: String) {
    val shown = js.app.getSystemService(NotificationManager::class.java)!!.activeNotifications
    val action = shown.flatMap { it.notification.actions.orEmpty().asList() }.firstOrNull { it.title == title }
      ?: throw CodedException("ERR_COMMAND", "No notification action '$title'", null)
    action.actionIntent.send()
  }

  private fun args(text: String): List<Any?> =
    when {
      text.isEmpty() -> emptyList()
      text.startsWith("[") -> Json.parse(text) as List<*>
      else -> listOf(Json.parse(text))
    }

  @Suppress("UNCHECKED_CAST")
  private fun map(text: String): Map<String, Any?> =
    if (text.isEmpty()) emptyMap() else Json.parse(text) as Map<String, Any?>

  private fun tag(text: String): Int = text.trim().removePrefix("#").toInt()

  private fun word(text: String): String = text.trim().substringBefore(' ')

  private fun after(text: String): String = text.trim().substringAfter(' ', "").trim()
}
