// Stand-in for the phone's audio hardware: the microphone AudioRecord reads and the output that plays AudioTrack.
package com.norverio.companion.device

import android.media.AudioTrack
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The microphone: every AudioRecord reads the bytes given to [speak], in order. With nothing to read a
 * read waits 10 ms and returns 0, as a quiet line would.
 */
object AudioHardware {
  private val microphone = LinkedBlockingQueue<Byte>()

  /** Connects the microphone to Robolectric's AudioRecord; call once per run. */
  fun install() {
    microphone.clear()
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
          var read = 0
          while (read < sizeInBytes) {
            val next = (if (read == 0) microphone.poll(10, TimeUnit.MILLISECONDS) else microphone.poll()) ?: break
            audioData[offsetInBytes + read++] = next
          }
          return read
        }
      }
    }
  }

  /** Sound reaching the microphone: PCM16 mono at the rate the record uses. */
  fun speak(pcm: ByteArray) {
    pcm.forEach { microphone.put(it) }
  }
}

/**
 * The output: Robolectric's AudioTrack takes written bytes at once, so they count as played when
 * written. This adds the notification marker, reported through the track's listener as the
 * hardware does, once the frames played reach it.
 */
@Implements(AudioTrack::class)
class ShadowPlayingAudioTrack : ShadowAudioTrack() {
  @RealObject
  private lateinit var track: AudioTrack

  @Volatile
  private var marker = 0

  @Volatile
  private var reported = true

  @Implementation
  protected fun native_set_marker_pos(marker: Int): Int {
    this.marker = marker
    reported = marker <= 0
    reportMarker()
    return AudioTrack.SUCCESS
  }

  @Implementation
  protected fun native_get_marker_pos(): Int = marker

  @Implementation
  override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int {
    val written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking)
    reportMarker()
    return written
  }

  private fun reportMarker() {
    if (reported || playbackHeadPosition < marker) return
    reported = true
    ReflectionHelpers.callStaticMethod<Unit>(
      AudioTrack::class.java,
      "postEventFromNative",
      ClassParameter.from(Any::class.java, WeakReference(track)),
      ClassParameter.from(Int::class.javaPrimitiveType, NATIVE_EVENT_MARKER),
      ClassParameter.from(Int::class.javaPrimitiveType, 0),
      ClassParameter.from(Int::class.javaPrimitiveType, 0),
      ClassParameter.from(Any::class.java, null),
    )
  }

  private companion object {
    /** AudioTrack's event for a reached notification marker. */
    const val NATIVE_EVENT_MARKER = 3
  }
}
