package com.norverio.pasteimage

import android.content.ClipData
import android.content.ClipDescription
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnReceiveContentListener
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.Executors
import unnamed.ReceiveContentCompat

/**
 * Container view that installs a receive-content listener on its EditText children.
 *
 * Pasted or keyboard-inserted images from other apps' content providers are copied
 * into the cache and reported through [onPasteImages]; everything else is handed
 * back to the framework untouched.
 */
class PasteImageView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onPasteImages by EventDispatcher()

  /** Installs the paste listener on an EditText added to this view. */
  override fun onViewAdded(child: View) {
    super.onViewAdded(child)

    (child as? EditText)?.let { ReceiveContentCompat.setOnReceiveContentListener(it, IMAGE_TYPES, listener) }
  }

  /** Removes the paste listener from an EditText removed from this view. */
  override fun onViewRemoved(child: View) {
    (child as? EditText)?.run { ReceiveContentCompat.setOnReceiveContentListener(this, null, null) }
    super.onViewRemoved(child)
  }

  private val listener = OnReceiveContentListener { target, payload ->
    val cr = target.context.contentResolver
    val description = payload.clip.description
    // The first image type in the clip description is the fallback type for every item whose
    // provider reports no type.
    val declaredType = (0 until description.mimeTypeCount)
      .map { description.getMimeType(it) }
      .firstOrNull { it.startsWith("image/") }
    // An item counts as an image only if it has a content URI from another app's provider and
    // resolves to an image type.
    val pastable = { item: ClipData.Item -> item.uri?.let { pastableType(cr, it, declaredType) } != null }

    // Split the payload into the image items handled here and the rest,
    // which is returned for the framework to process.
    val clip = payload.clip
    val split: Pair<ContentInfoCompat?, ContentInfoCompat?>
    // With a single item the whole payload goes to one side unchanged, so nothing is rebuilt.
    if (clip.itemCount == 1) {
      val matched = pastable(clip.getItemAt(0))
      split = Pair.create(if (matched) payload else null, if (matched) null else payload)
    } else {
      var matching: ArrayList<ClipData.Item>? = null
      var rest: ArrayList<ClipData.Item>? = null
      for (i in 0 until clip.itemCount) {
        val item = clip.getItemAt(i)
        if (pastable(item)) {
          if (matching == null) matching = ArrayList()
          matching.add(item)
        } else {
          if (rest == null) rest = ArrayList()
          rest.add(item)
        }
      }
      // If every item or no item matches, the original clip is reused and only a mixed clip is
      // split into two.
      val clips: Pair<ClipData?, ClipData?> = when {
        matching == null -> Pair.create(null, clip)
        rest == null -> Pair.create(clip, null)
        else -> Pair.create(buildClipData(clip.description, matching), buildClipData(clip.description, rest))
      }
      split = when {
        clips.first == null -> Pair.create(null, payload)
        clips.second == null -> Pair.create(payload, null)
        else -> {
          val sdk = Build.VERSION.SDK_INT
          val takenBuilder = if (sdk >= Build.VERSION_CODES.S) {
            ContentInfoCompat.Builder(payload)
          } else {
            ContentInfoCompat.Builder(payload.clip, payload.source).apply {
              setFlags(payload.flags)
              setLinkUri(payload.linkUri)
              setExtras(payload.extras)
            }
          }
          takenBuilder.setClip(clips.first!!)
          val taken = takenBuilder.build()
          val restBuilder = if (sdk >= Build.VERSION_CODES.S) {
            ContentInfoCompat.Builder(payload)
          } else {
            ContentInfoCompat.Builder(payload.clip, payload.source).apply {
              setFlags(payload.flags)
              setLinkUri(payload.linkUri)
              setExtras(payload.extras)
            }
          }
          restBuilder.setClip(clips.second!!)
          Pair.create(taken, restBuilder.build())
        }
      }
    }

    split.first?.clip?.let { data ->
      receive(cr, (0 until data.itemCount).mapNotNull { data.getItemAt(it).uri }, declaredType)
    }
    // The unhandled remainder goes back to the framework; null means every item was consumed here.
    split.second
  }

  private fun pastableType(cr: ContentResolver, uri: Uri, declared: String?): String? {
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) return null
    val authority = uri.authority ?: return null
    // Content served by this app itself is not treated as a paste.
    if (context.packageManager.resolveContentProvider(authority, 0)?.packageName == context.packageName) return null
    return imageType(cr, uri, declared)
  }

  private fun receive(cr: ContentResolver, uris: List<Uri>, declaredType: String?) {
    val items = uris.mapNotNull { uri ->
      val type = pastableType(cr, uri, declaredType) ?: return@mapNotNull null
      // A URI that throws or returns no stream is skipped rather than failing the whole paste.
      val stream = runCatching { cr.openInputStream(uri) }.getOrNull() ?: return@mapNotNull null
      type to stream
    }
    if (items.isEmpty()) return

    val dir = File(context.cacheDir, "pasted")
    // Streams are opened on the calling thread, but copying runs on one shared background thread,
    // so pastes from all instances are copied in order.
    copier.execute {
      val results = ArrayList<Map<String, Any>>()
      for ((type, stream) in items) {
        copy(dir, type, stream)?.let(results::add)
      }
      // No event is sent when every copy fails, and the callback is posted back to the view's
      // thread.
      if (results.isNotEmpty()) post { onPasteImages(mapOf("images" to results)) }
    }
  }

  /**
   * The view takes exactly the size its parent offers and does not measure its children.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    setMeasuredDimension(
      View.MeasureSpec.getSize(widthMeasureSpec),
      View.MeasureSpec.getSize(heightMeasureSpec),
    )
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {}
  private companion object {
    val copier = Executors.newSingleThreadExecutor()

    /** Streams [stream] into [folder] under a UUID filename and closes it. Returns null if the copy fails. */
    fun copy(folder: File, mime: String, stream: InputStream): Map<String, Any>? {
      return stream.use {
        runCatching {
          folder.mkdirs()
          val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "img"
          // Random names keep repeated pastes from overwriting each other in the cache folder.
          val file = File(folder, "${UUID.randomUUID()}.$ext")
          FileOutputStream(file).use { out -> it.copyTo(out) }

          mapOf(
            "uri" to Uri.fromFile(file).toString(),
            "mime" to mime,
            "bytes" to file.length().toDouble(),
          )
        }.getOrNull()
      }
    }

    /** The resolver's type for [uri], else [declared], if it is an image type. */
    fun imageType(resolver: ContentResolver, uri: Uri, declared: String?): String? {
      // The provider's type wins, and the declared clip type is used only when the provider
      // returns null.
      val type = resolver.getType(uri) ?: declared
      return type?.takeIf { it.startsWith("image/") }
    }

    val IMAGE_TYPES = arrayOf("image/*")

    /** A clip with a copy of [description] holding [items] in order. */
    fun buildClipData(description: ClipDescription, items: List<ClipData.Item>): ClipData {
      val clip = ClipData(ClipDescription(description), items[0])
      for (i in 1 until items.size) clip.addItem(items[i])
      return clip
    }
  }
}
