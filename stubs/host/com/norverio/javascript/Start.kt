// Stand-in for JavaScript's start: boots the app under Robolectric, then runs the JavaScript stand-in on standard input.
package com.norverio.javascript

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs [Session] under Robolectric; a failure's trace goes to standard error. */
fun main() {
  if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
  }
  val result = JUnitCore().run(Session::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * The app as Android starts it (the Application from the manifest and its onCreate), then the
 * JavaScript stand-in reading one command a line until the input ends or says `quit`.
 */
@RunWith(RobolectricTestRunner::class)
class Session {
  @Test
  fun run() {
    // Straight to the process's standard output, past any wrapping of System.out by the launcher.
    val out = PrintStream(FileOutputStream(FileDescriptor.out), true, Charsets.UTF_8)
    val js = JavaScript.boot(RuntimeEnvironment.getApplication(), out::println)
    js.run("modules")
    while (true) {
      val line = readLine() ?: break
      if (line.trim() == "quit") break
      js.run(line)
    }
    // The app's JavaScript runtime goes away: the React host ends, and with it every module.
    js.host.destroy("JavaScript ended", null)
  }
}
