// Stand-in for React Native's OkHttpClientProvider and OkHttpClientFactory: the app's shared OkHttp client.
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

/** Makes the client the app's network code shares. */
fun interface OkHttpClientFactory {
  fun createNewNetworkModuleClient(): OkHttpClient
}

/**
 * The app's shared OkHttp client, made on first use by the factory the app set, or from
 * [createClientBuilder] when it set none. A factory set later makes the next shared client.
 */
object OkHttpClientProvider {
  private var factory: OkHttpClientFactory? = null
  private var client: OkHttpClient? = null

  @JvmStatic
  @Synchronized
  fun setOkHttpClientFactory(factory: OkHttpClientFactory?) {
    this.factory = factory
    client = null
  }

  @JvmStatic
  @Synchronized
  fun getOkHttpClient(): OkHttpClient =
    client ?: (factory?.createNewNetworkModuleClient() ?: createClientBuilder().build()).also { client = it }

  /** A builder with OkHttp's defaults, for a client of the app's own. */
  @JvmStatic
  fun createClientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
}
