package com.norverio.companion.core.e2e

import com.norverio.companion.core.CompanionEndpoint
import com.norverio.companion.core.CompanionEndpointKind
import com.norverio.companion.core.CompanionEndpointSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A saved end-to-end pairing: the pinned descriptor, how it was pinned, and the routes used to
 * reach the companion.
 */
@Serializable
data class ConnectionE2E(
    @Serializable(with = E2EDescriptorSerializer::class) val descriptor: E2EDescriptor,
    val pinnedFrom: PinSource,
    /** Direct routes to the companion. */
    val direct: List<@Serializable(with = CompanionEndpointSerializer::class) CompanionEndpoint> = emptyList(),
    /**
     * Last relay learned for this key, reused when the descriptor is restricted to local contact.
     */
    @Serializable(with = LenientRelayTargetSerializer::class)
    val rememberedRelay: RelayTarget? = null,
) {
    /** How the descriptor was pinned. */
    @Serializable
    enum class PinSource {
        /**
         * These names are the stored form of saved pairings. Changing them stops older data from
         * loading.
         */
        @SerialName("qr")
        QR,

        @SerialName("firstUse")
        FIRST_USE,
    }

    /** The base URL requests resolve against, built from the descriptor's host name. */
    val baseUrl: HttpUrl
        get() = HttpUrl.Builder()
            .scheme("http")
            .host(E2EDns.hostName(descriptor))
            .port(BASE_PORT)
            .build()

    /** Whether the descriptor says the companion is reachable through the relay. */
    val relayOffered: Boolean
        get() = descriptor.reachableThroughRelay

    /**
     * The descriptor's relay, or the remembered one when the descriptor is restricted to local
     * contact.
     */
    val relayToDial: RelayTarget?
        get() = RelayTarget.of(descriptor)
            ?: rememberedRelay.takeIf { descriptor.restrictedToLocal }

    /** The first Tailnet route, if any. */
    val tailscaleRoute: CompanionEndpoint?
        get() = direct.firstOrNull { it.kind == CompanionEndpointKind.TAILNET }

    /** At most [MAX_WIFI_ROUTES] LAN or Bonjour routes. */
    val wifiRoutes: List<CompanionEndpoint>
        get() = direct
            .filter { it.kind == CompanionEndpointKind.LAN || it.kind == CompanionEndpointKind.BONJOUR }
            .take(MAX_WIFI_ROUTES)

    /** The relay (or none) that should be remembered for a refreshed trusted descriptor. */
    fun relayToRemember(offered: E2EDescriptor): RelayTarget? =
        when {
            // Nothing is remembered when the offered descriptor has its own relay, so a stale one
            // can't linger alongside it.
            offered.hasRelay -> null
            // This reads the current descriptor, not the offered one. A switch to local-only keeps
            // its relay, or else the relay remembered before.
            offered.restrictedToLocal -> RelayTarget.of(descriptor) ?: rememberedRelay
            else -> null
        }

    /** A copy whose direct routes are filtered and ordered from [candidates]. */
    fun withDirect(candidates: List<CompanionEndpoint>): ConnectionE2E =
        copy(direct = directRoutes(candidates))

    /**
     * Adopts a freshly fetched descriptor only if it has the same key, and reports whether
     * anything changed.
     */
    fun adopting(
        offered: E2EDescriptor,
        advertised: List<CompanionEndpoint>,
    ): Pair<ConnectionE2E, E2EAdoption> {
        // A descriptor with a different key never replaces the pinned one. The pairing is returned
        // untouched.
        if (!descriptor.hasSameKey(offered)) {
            return this to E2EAdoption.KEY_MISMATCH
        }
        // If the advertised routes are empty or all filtered out, the existing direct routes are
        // kept rather than cleared.
        val replaced = copy(
            descriptor = offered,
            direct = directRoutes(advertised).ifEmpty { direct },
            rememberedRelay = relayToRemember(offered),
        )
        // Relies on data class equality, with lists compared element by element. On UNCHANGED the
        // original instance is returned.
        return if (replaced == this) this to E2EAdoption.UNCHANGED else replaced to E2EAdoption.UPDATED
    }

    companion object {
        /** The port of the base URL. */
        const val BASE_PORT: Int = 8810

        const val MAX_WIFI_ROUTES: Int = 4

        /**
         * directRoutes sorts by priority, with ties kept in input order, and keeps the first of
         * each URL. For example, priorities [2, 1, 1] give indexes 1, 2, 0.
         */
        private const val MAX_DIRECT_ROUTES: Int = 8

        /**
         * Non-hosted, non-secure routes ordered by priority then original order, without
         * duplicate URLs.
         */
        fun directRoutes(candidates: List<CompanionEndpoint>): List<CompanionEndpoint> =
            candidates
                .withIndex()
                .filter { (_, endpoint) ->
                    endpoint.kind != CompanionEndpointKind.HOSTED && !endpoint.isSecure
                }
                .sortedWith(compareBy<IndexedValue<CompanionEndpoint>> { it.value.priority }.thenBy { it.index })
                .map { it.value }
                .distinctBy { it.url }
                .take(MAX_DIRECT_ROUTES)

        /** The E2E socket URL for an endpoint, or null if its URL does not parse. */
        fun socketUrl(endpoint: CompanionEndpoint): HttpUrl? =
            endpoint.url.toHttpUrlOrNull()
                ?.newBuilder()
                ?.encodedPath("/v1/e2e")
                ?.build()
    }
}
