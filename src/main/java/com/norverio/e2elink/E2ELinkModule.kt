package com.norverio.e2elink

import com.facebook.react.modules.network.OkHttpClientProvider
import com.norverio.companion.core.e2e.E2EDialer
import com.norverio.companion.core.e2e.asRouteDialer
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The Expo module that runs the phone's end-to-end links: one [LinkHost] dialing through the app's
 * shared OkHttp client, its events sent to JavaScript, and a [NetworkWatcher] telling it of network
 * changes. A [LinkHostException] reaches JavaScript as its code, with its word as the message.
 */
class E2ELinkModule : Module() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var watcher: NetworkWatcher
    private lateinit var host: LinkHost

    override fun definition() = ModuleDefinition {
        Name("E2ELink")

        Events(LinkHost.ENDPOINT_EVENT, LinkHost.STATUS_EVENT, LinkHost.NETWORK_EVENT, LinkHost.STOP_EVENT)

        OnCreate {
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            // The app's label is the app name the handshake sends to the computer.
            val app = context.applicationInfo.loadLabel(context.packageManager).toString()
            val dialer = E2EDialer(OkHttpClientProvider.getOkHttpClient(), app).asRouteDialer()
            watcher = NetworkWatcher(context)
            host = LinkHost(dialer, scope, emit = { event, data -> sendEvent(event, data) }, online = watcher::online)
            watcher.start(host::pathChanged)
        }

        OnDestroy {
            watcher.stop()
            host.stopAll()
            scope.cancel()
        }

        AsyncFunction("adopt") { connectionId: String?, storedE2EJson: String?, offeredE2EJson: String?, endpointsJson: String ->
            coded {
                val (adoption, e2e) = host.adopt(connectionId, storedE2EJson, offeredE2EJson, endpointsJson)
                mapOf("adoption" to LinkHost.name(adoption), "e2e" to e2e)
            }
        }

        AsyncFunction("start") { connectionId: String, token: String, e2eJson: String ->
            coded { host.start(connectionId, token, e2eJson).body() }
        }

        AsyncFunction("waitForRoute") Coroutine { connectionId: String, timeoutMs: Long ->
            coded { host.waitForRoute(connectionId, timeoutMs) }
        }

        AsyncFunction("status") { connectionId: String -> host.status(connectionId) }

        AsyncFunction("endpoint") { connectionId: String -> host.endpoint(connectionId)?.body() }

        AsyncFunction("retryNow") { connectionId: String -> host.retryNow(connectionId) }

        AsyncFunction("stop") { connectionId: String -> host.stop(connectionId) }

        AsyncFunction("stopAll") { host.stopAll() }

        // Each running link's id with its new endpoint.
        AsyncFunction("foreground") { host.foreground().mapValues { it.value.body() } }

        AsyncFunction("background") { host.background() }

        AsyncFunction("suspend") { host.suspend() }

        AsyncFunction("networkChanged") { host.networkChanged() }
    }

    private inline fun <T> coded(body: () -> T): T =
        try {
            body()
        } catch (e: LinkHostException) {
            throw LinkCodedException(e.code, e.word)
        }
}
