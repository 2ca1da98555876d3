/*
 * Robolectric tests for the SwitchRunnable kinds that report playback metrics and drive a media
 * session. The fixture wires a MediaSessionCore to a LegacySessionStub backed by a real
 * MediaSession; the stub's callback logs each player handoff, or throws RemoteException while
 * legacyFails is set. player() builds a dynamic-proxy PlayerAdapter whose answers depend on the
 * command numbers passed in. Tests check the log entries, the session's player snapshot, the
 * result codes sent to a ResultReceiver and how media-button intents are routed.
 */
package unnamed

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.metrics.MediaMetricsManager
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.media.session.MediaSession
import android.os.Bundle
import android.os.RemoteException
import android.os.ResultReceiver
import android.view.KeyEvent
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** Kinds 20–28 and the default branch: playback metrics and the media session's tasks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaKindsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val log = mutableListOf<Any?>()
    private val mediaSession = MediaSession(context, "test")
    /**
     * When true, the legacy callback throws RemoteException instead of logging.
     */
    private var legacyFails = false
    /**
     * The lambda reads session, which is declared further down; it only runs when the session
     * calls back, by which time session is set. Each log entry records whether the session's
     * current player and its listener's player are already the new player at that moment.
     */
    private val legacy: LegacySessionStub = LegacySessionStub({ seq, player ->
        if (legacyFails) throw RemoteException("gone")
        log.add(listOf("legacy", seq, player, session.currentPlayer === player && session.playerListener.player === player))
    }, LegacySessionStub.SessionCompat(SessionCompatImpl(mediaSession)))
    private val session = MediaSessionCore(legacy)

    /** A player offering commands; getters of objects answer their own name. */
    private fun player(vararg commands: Int, playing: Boolean = false): PlayerAdapter =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayerAdapter::class.java)) { proxy, m, args ->
            when (m.name) {
                "isCommandAvailable" -> args[0] as Int in commands
                "addListener" -> log.add("listener" to args[0])
                "play", "pause" -> log.add(m.name to session.controllerForCurrentRequest)
                "getPlayWhenReady" -> playing
                "getPlaylistMetadata" -> MetadataInfo("list")
                "getVolume" -> 0.5f
                "getAudioAttributes" -> AudioAttrs(2, 1)
                "getCurrentCues" -> CueList(listOf("cue"))
                "getDeviceVolume" -> 9
                "getCurrentTracks" -> TrackGroups(listOf("track"))
                "getRepeatMode" -> 2
                "getSeekBackIncrement" -> 7L
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                else -> when (m.returnType) {
                    // Getters the when block does not list answer by return type: booleans true
                    // (so isLoading reads true), ints 0, longs 0L, and anything else the method's
                    // own name. isCommandAvailable is true only for the numbers passed in, play
                    // and pause log the controller for the current request, and hashCode and
                    // equals use identity.
                    Boolean::class.javaPrimitiveType -> true
                    Int::class.javaPrimitiveType -> 0
                    Long::class.javaPrimitiveType -> 0L
                    else -> m.name
                }
            }
        } as PlayerAdapter

    @Test
    fun metricsEventsGoToThePlaybackSession() {
        val reporter = PlaybackMetricsReporter(context)
        val manager = context.getSystemService(MediaMetricsManager::class.java)
        val service = Class.forName("android.media.metrics.IMediaMetricsManager")
        // The manager's service field is swapped for a proxy that logs each call's method name and
        // first two arguments, so reports are captured without the system service.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, m, args ->
            log.add(listOf(m.name, args[0], args[1]))
        })
        val events = listOf(
            TrackChangeEvent.Builder(TrackChangeEvent.TRACK_TYPE_AUDIO).build(),
            NetworkEvent.Builder().setNetworkType(NetworkEvent.NETWORK_TYPE_WIFI).build(),
            PlaybackErrorEvent.Builder().setException(Exception("io")).setErrorCode(PlaybackErrorEvent.ERROR_IO_NETWORK_CONNECTION_FAILED).build(),
            PlaybackMetrics.Builder().setPlaybackType(PlaybackMetrics.PLAYBACK_TYPE_VOD).build(),
            PlaybackStateEvent.Builder().setState(PlaybackStateEvent.STATE_PLAYING).build())
        // Kinds 20 to 24 handle the five event types in list order, and each report carries the
        // reporter's playback session id.
        events.forEachIndexed { i, event -> SwitchRunnable(20 + i, reporter, event).run() }
        val id = reporter.playbackSession.sessionId.stringId
        assertEquals(listOf("reportTrackChangeEvent", "reportNetworkEvent", "reportPlaybackErrorEvent", "reportPlaybackMetrics", "reportPlaybackStateEvent")
            .zip(events) { name, event -> listOf(name, id, event) }, log)
    }

    @Test
    fun newPlayerIsInstalledAndSnapshotted() {
        val bare = player()
        // Kind 27 installs the player: it registers the session's listener, notifies the legacy
        // stub with sequence 0 after the player is in place, and activates the MediaSession.
        SwitchRunnable(27, session, bare).run()
        assertSame(bare, session.currentPlayer)
        assertEquals(listOf("listener" to session.playerListener, listOf("legacy", 0, bare, true)), log)
        assertTrue(mediaSession.isActive)
        val info = session.playerInfo
        // With no commands available, these fields take their empty or default values, volume 1.0
        // and device volume 0, rather than what the proxy's getters would return.
        assertEquals(listOf<Any?>(MetadataInfo.EMPTY, 1.0f, AudioAttrs.DEFAULT, CueList.EMPTY, 0, TrackGroups.EMPTY),
            listOf(info.playlistMetadata, info.volume, info.audioAttributes, info.cues, info.deviceVolume, info.currentTracks))
        // Fields that no command gates are still read from the player: the getters' names, repeat
        // mode 2, seek-back 7 and isLoading true.
        assertEquals(listOf("getPlayerError", "getVideoSize", "getCurrentTimeline", "getTrackSelectionParameters", 2, 7L, true),
            listOf(info.playerError, info.videoSize, info.timeline, info.trackSelectionParameters, info.repeatMode, info.seekBackIncrementMs, info.isLoading))
        assertEquals("getAvailableCommands", session.availableCommands)

        legacyFails = true
        // The legacy callback now throws; the RemoteException is logged once under
        // "MediaSessionImpl", and the new player is still installed with its command-gated values
        // read.
        val full = player(18, 21, 22, 23, 28, 30)
        SwitchRunnable(27, session, full).run()
        assertTrue(ShadowLog.getLogsForTag("MediaSessionImpl").single().throwable is RemoteException)
        session.playerInfo.run { assertEquals(listOf<Any?>("list", 0.5f, 2, listOf("cue"), 9, listOf("track")),
            listOf(playlistMetadata.title, volume, audioAttributes.usage, cues.cues, deviceVolume, currentTracks.groups)) }
    }

    @Test
    fun runnableDisconnectAndCustomCommandReplies() {
        // The constructor without a kind runs the given Runnable; kind 26 passes
        // PlayerState.DEFAULT to the disconnect handler.
        SwitchRunnable(session, null, Runnable { log += "ran" }).run()
        SwitchRunnable(26, session, DisconnectHandler { log += it }).run()
        assertEquals(listOf("ran", PlayerState.DEFAULT), log)

        val replies = mutableListOf<Pair<Int, Bundle?>>()
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) { replies += resultCode to resultData }
        }
        val extras = Bundle().apply { putString("k", "v") }
        // Kind 28 replies 0 with the result's extras for a completed future, 1 with Bundle.EMPTY
        // for a cancelled one, and -1 with Bundle.EMPTY for a failed one.
        SwitchRunnable(28, CallbackFuture().apply { set(CommandResult(0, extras)) }, receiver).run()
        SwitchRunnable(28, CallbackFuture().apply { cancel(false) }, receiver).run()
        SwitchRunnable(28, CallbackFuture().apply { setException(IllegalStateException()) }, receiver).run()
        assertEquals(listOf(0 to extras, 1 to Bundle.EMPTY, -1 to Bundle.EMPTY), replies)
    }

    @Test
    fun mediaButtonsReachThePlayerFromTheirController() {
        // Builds a media-button intent carrying a key-down event, with an optional target
        // component.
        fun button(code: Int, component: ComponentName?) = Intent(Intent.ACTION_MEDIA_BUTTON)
            .setComponent(component).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code))
        // playing makes getPlayWhenReady true, so PLAY_PAUSE below turns into pause; kind 99 is
        // outside 20 to 28 and takes the default branch.
        session.currentPlayer = player(playing = true)
        SwitchRunnable(99, session, button(KeyEvent.KEYCODE_MEDIA_PLAY, ComponentName("com.example.app", "Svc"))).run()
        SwitchRunnable(99, session, button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null)).run()
        // Each play or pause logs the controller identity that was current during the call.
        val built = log.map { (it as Pair<*, *>).second as ControllerIdentity }
        assertEquals(listOf("play", "pause"), log.map { (it as Pair<*, *>).first })
        // With a component, the caller's package is the component's package; without one, it is
        // the service package the test expects.
        assertEquals(listOf("com.example.app", "androidx.media3.session.MediaSessionService"), built.map { it.caller.packageName })
        // A controller built from an intent has uid and pid -1, fixed library and interface
        // versions, is not trusted, has no callback, and uses Bundle.EMPTY as its hints.
        assertEquals(listOf(-1, -1, 1009001300, 8, false, null), built[0].run { listOf(caller.uid, caller.pid, libraryVersion, interfaceVersion, trusted, callback) })
        assertSame(Bundle.EMPTY, built[0].connectionHints)

        log.clear()
        // Once mediaButtonController is set, it is the controller used for the request instead of
        // one built from the intent.
        session.mediaButtonController = ControllerIdentity(RemoteCaller("com.example.remote", 5, 6), 1, 2, true, null, Bundle.EMPTY)
        SwitchRunnable(99, session, button(KeyEvent.KEYCODE_MEDIA_PAUSE, null)).run()
        assertEquals(listOf("pause" to session.mediaButtonController), log)
        SwitchRunnable(99, session, button(KeyEvent.KEYCODE_MEDIA_NEXT, null)).run()
        // NEXT is not handled, so a single message is logged under "MSessionService".
        assertEquals("Ignored unrecognized media button intent.", ShadowLog.getLogsForTag("MSessionService").single().msg)
    }
}
