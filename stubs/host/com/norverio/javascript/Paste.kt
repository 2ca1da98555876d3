// Stand-in for the user's clipboard and image keyboard (through a text input's own paste and keyboard paths) and for other apps' content providers.
package com.norverio.javascript

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputContentInfo
import android.webkit.MimeTypeMap
import android.widget.EditText
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * - `provider <package> <authority> <folder>`: the app <package> serves each file of <folder> as
 *   `content://<authority>/<name>`, typed by the name's extension.
 * - `input #tag`: JavaScript renders a text input (an EditText) inside view #tag; prints `input #<its tag>`.
 * - `remove #input`: the text input leaves its parent view.
 * - `paste #input [items]`: the user copies a clip (each `content://` string a URI, any other string a
 *   text) and pastes it into the input; prints the input's text.
 * - `commit #input <uri> [type]`: an image keyboard inserts the content at <uri>, declaring [type] (else the
 *   provider's); prints whether the input took it.
 */
object Paste {
  fun provider(js: JavaScript, rest: String) {
    val (pkg, authority, folder) = rest.trim().split(Regex("\\s+"))
    val info = ProviderInfo().apply {
      this.authority = authority
      packageName = pkg
      name = FolderProvider::class.java.name
      exported = true
      applicationInfo = ApplicationInfo().apply { packageName = pkg }
    }
    shadowOf(js.app.packageManager).addOrUpdateProvider(info)
    Robolectric.buildContentProvider(FolderProvider::class.java).create(info).get().folder = File(folder)
    js.print("ok")
  }

  fun input(js: JavaScript, rest: String) {
    val parent = js.view(tag(rest)) as ViewGroup
    val input = EditText(parent.context)
    val tag = js.addView(input)
    parent.addView(input)
    js.print("input #$tag")
  }

  fun remove(js: JavaScript, rest: String) {
    val input = js.view(tag(rest))
    (input.parent as ViewGroup).removeView(input)
    js.print("ok")
  }

  fun paste(js: JavaScript, rest: String) {
    val input = js.view(tag(rest.trim().substringBefore(' '))) as EditText
    val items = Json.parse(rest.trim().substringAfter(' ')) as List<*>
    val resolver = js.app.contentResolver
    var clip: ClipData? = null
    for (value in items.map { it as String }) {
      val item = if (value.startsWith("content://")) ClipData.Item(Uri.parse(value)) else ClipData.Item(value)
      clip = clip?.apply { addItem(resolver, item) }
        ?: if (item.uri != null) ClipData.newUri(resolver, "paste", item.uri) else ClipData.newPlainText("paste", value)
    }
    (js.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip!!)
    input.onTextContextMenuItem(android.R.id.paste)
    js.print("text " + Json.write(input.text.toString()))
  }

  fun commit(js: JavaScript, rest: String) {
    val words = rest.trim().split(Regex("\\s+"))
    val input = js.view(tag(words[0])) as EditText
    val uri = Uri.parse(words[1])
    val type = words.getOrNull(2) ?: js.app.contentResolver.getType(uri) ?: "image/*"
    val connection = input.onCreateInputConnection(EditorInfo())
    val taken = connection.commitContent(InputContentInfo(uri, ClipDescription("image", arrayOf(type))), 0, null)
    js.print("taken $taken")
  }

  private fun tag(text: String): Int = text.trim().removePrefix("#").toInt()
}

/** Another app's provider: the files of [folder], read-only, typed by their extension. */
class FolderProvider : ContentProvider() {
  lateinit var folder: File

  override fun onCreate() = true

  override fun getType(uri: Uri): String? =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(uri.path.orEmpty()).extension.lowercase())

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val file = File(folder, uri.lastPathSegment.orEmpty()).takeIf { it.isFile } ?: throw FileNotFoundException(uri.toString())
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
