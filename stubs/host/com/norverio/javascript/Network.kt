// Stand-in for JavaScript's fetch and the system's part in networking: HTTP through the app's OkHttp client, default-network changes.
package com.norverio.javascript

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import com.facebook.react.modules.network.OkHttpClientProvider
import expo.modules.kotlin.exception.CodedException
import java.io.IOException
import okhttp3.ConnectionPool
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

object Network {
  /**
   * `fetch url {"method","headers","body"}`: JavaScript's fetch, through the app's shared OkHttp client
   * as React Native's networking sends it, each on a connection of its own; answers the status and the
   * body's text.
   */
  fun fetch(js: JavaScript, url: String, init: Map<String, Any?>) {
    val method = init["method"] as String? ?: "GET"
    val body = (init["body"] as String?)?.toRequestBody() ?: if (method == "GET" || method == "HEAD") null else "".toRequestBody()
    val request = Request.Builder().url(url).method(method, body)
    (init["headers"] as Map<*, *>?)?.forEach { (name, value) -> request.header(name.toString(), value.toString()) }
    val client = OkHttpClientProvider.getOkHttpClient().newBuilder().connectionPool(ConnectionPool()).callTimeout(js.callTimeout).build()
    val answer = try {
      client.newCall(request.build()).execute().use { mapOf("status" to it.code, "body" to it.body!!.string()) }
    } catch (e: IOException) {
      throw CodedException("ERR_NETWORK", "Network request failed: ${e.message}", null)
    } finally {
      client.connectionPool.evictAll()
    }
    js.print("result " + Json.write(answer))
  }

  /**
   * `network wifi|cellular|offline`: the system moves the default network, then tells the callbacks
   * registered for it: the new network and its transport, or the loss of the old one.
   */
  fun change(js: JavaScript, state: String) {
    val manager = js.app.getSystemService(ConnectivityManager::class.java)!!
    val system = shadowOf(manager)
    val old = manager.activeNetwork
    if (state == "offline") {
      system.setActiveNetworkInfo(null)
      if (old != null) system.networkCallbacks.forEach { it.onLost(old) }
      return
    }
    val (type, transport) = when (state) {
      "wifi" -> ConnectivityManager.TYPE_WIFI to NetworkCapabilities.TRANSPORT_WIFI
      "cellular" -> ConnectivityManager.TYPE_MOBILE to NetworkCapabilities.TRANSPORT_CELLULAR
      else -> throw CodedException("ERR_COMMAND", "network wifi|cellular|offline", null)
    }
    @Suppress("DEPRECATION")
    system.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    val network = manager.activeNetwork!!
    val capabilities = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
    system.setNetworkCapabilities(network, capabilities)
    system.networkCallbacks.forEach {
      it.onAvailable(network)
      it.onCapabilitiesChanged(network, capabilities)
    }
  }
}

/**
 * The system's answer to a callback registered for the default network: as on a device, it is told
 * the current default network and its capabilities when it registers.
 */
@Implements(ConnectivityManager::class)
class ShadowDefaultNetworkConnectivityManager : ShadowConnectivityManager() {
  @Implementation
  override fun registerDefaultNetworkCallback(networkCallback: ConnectivityManager.NetworkCallback, handler: Handler?) {
    super.registerDefaultNetworkCallback(networkCallback, handler)
    val network = activeNetwork ?: return
    networkCallback.onAvailable(network)
    getNetworkCapabilities(network)?.let { networkCallback.onCapabilitiesChanged(network, it) }
  }
}
