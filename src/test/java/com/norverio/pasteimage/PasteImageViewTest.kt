/*
 * Drives a PasteImage view through a JavaScript harness under Robolectric and checks what pasting
 * or committing content URIs produces. screen() writes three files into a temporary folder and
 * boots the harness with a callback that records each output line in out. It registers a foreign
 * "gallery" provider and one under the app's own package, both backed by that folder, then shows
 * the view and its input. Each test issues paste, commit, remove and wait commands and compares
 * the recorded lines or the copied files.
 */
package com.norverio.pasteimage

import com.norverio.javascript.JavaScript
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PasteImageViewTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * Every line the harness emits, in arrival order; screen() clears it once setup is done, so
   * tests see only the output of their own commands.
   */
  private val out = ArrayList<String>()
  private val app = RuntimeEnvironment.getApplication()

  /** JavaScript with a PasteImage view on screen holding a text input (#2); the gallery app serves [folder]. */
  private fun screen(): JavaScript {
    // A 3x2 PNG and a 4x4 JPEG are real images whose bytes the copy checks compare against; e.raw9
    // is five zero bytes used for the untyped commit.
    ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", folder.newFile("a.png"))
    ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", folder.newFile("b.jpg"))
    folder.newFile("e.raw9").writeBytes(ByteArray(5))
    val js = JavaScript.boot(app) { out.add(it) }
    js.run("provider com.example.gallery gallery ${folder.root}")
    js.run("provider ${app.packageName} own ${folder.root}")
    js.run("view PasteImage {}")
    js.run("show #1")
    js.run("input #1")
    out.clear()
    return js
  }

  @Test
  fun imagesFromAnotherAppAreCopiedAndReportedOnceWhileTheTextGoesToTheInput() {
    val js = screen()
    // One paste mixes two image URIs and a text item; the expected output sends the text to the
    // input as `text "hi"` followed by "ok", while both images arrive together in one
    // onPasteImages event.
    js.run("""paste #2 ["content://gallery/a.png","content://gallery/b.jpg","hi"]""")
    js.run("wait onPasteImages")
    assertEquals(listOf("text \"hi\"", "ok"), out.filter { !it.startsWith("event") })
    val event = out.single { it.startsWith("event #1.onPasteImages ") }
    // Captures each image's file URI, mime type and byte count; the optional ".0" lets the count
    // be written as a decimal number.
    val images = Regex("""\{"uri":"(file://[^"]+)","mime":"([^"]+)","bytes":(\d+)(\.0)?\}""").findAll(event).toList()
    assertEquals(listOf("image/png", "image/jpeg"), images.map { it.groupValues[2] })
    for ((image, name) in images.zip(listOf("a.png", "b.jpg"))) {
      val copy = File(URI(image.groupValues[1]))
      assertEquals(File(app.cacheDir, "pasted"), copy.parentFile)
      // A copy is named with 36 hex digits and dashes plus the source extension, so b.jpg becomes
      // a name ending in ".jpg".
      assertTrue(copy.name.matches(Regex("[0-9a-f-]{36}\\.${name.substringAfter('.')}")))
      assertArrayEquals(File(folder.root, name).readBytes(), copy.readBytes())
      // The reported byte count must equal the copied file's length on disk.
      assertEquals(copy.length().toString(), image.groupValues[3])
    }
    // Untyped by its provider: the keyboard's declared type counts; the system knows no extension for it.
    js.run("commit #2 content://gallery/e.raw9 image/x-raw9")
    js.run("wait onPasteImages")
    val untyped = out.last { it.startsWith("event") }
    // With no known extension, the copy ends in ".img" and keeps the keyboard's mime type;
    // "bytes":5 matches the five-byte source file.
    assertTrue(out.toString(), untyped.matches(Regex("""event #1.onPasteImages \{"images":\[\{"uri":"file://[^"]+/pasted/[0-9a-f-]{36}\.img","mime":"image/x-raw9","bytes":5}]}""")))
  }

  @Test
  fun ownProviderTextUnreadableAndRemovedInputsSendNothing() {
    val js = screen()
    // The keyboard's image from this app's own provider is handed back to the input, which does not take it.
    js.run("commit #2 content://own/a.png")
    // Unreadable: typed as an image but no such file; taken, nothing copied.
    js.run("commit #2 content://gallery/gone.png")
    js.run("""paste #2 ["content://gallery/c.txt"]""")
    js.run("remove #2")
    js.run("""paste #2 ["content://gallery/a.png"]""")
    // With an explicit limit, the wait ends in "timeout" because the paste after removal produces
    // no event.
    js.run("wait onPasteImages 1000")
    // The two commits give "taken false" for the own provider and "taken true" for the missing
    // file. The text paste gives an empty text and "ok", and the paste after remove gives an empty
    // text without "ok".
    assertEquals(
      listOf(
        "taken false", "taken true", "text \"\"", "ok", "text \"\"", "timeout",
      ),
      out,
    )
  }
}
