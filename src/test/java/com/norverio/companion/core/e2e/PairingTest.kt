package com.norverio.companion.core.e2e

import com.norverio.companion.core.CompanionEndpoint
import com.norverio.companion.core.CompanionEndpointKind
import com.norverio.companion.core.CompanionEndpointKind.*
import com.norverio.companion.core.Connection
import com.norverio.companion.core.e2e.E2EDescriptor.Parse
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.*
import org.junit.Test

class PairingTest {
    private val key = P256KeyPair.generate().publicKey
    private val hostId = ByteArray(16) { 3 }
    private val relays = listOf("relay1.fleet.example", "relay12.fleet.example")

    @Test fun descriptorsRoundTripAndNameTheirFaults() {
        val d = E2EDescriptor.of(key, hostId, relays, E2EDescriptor.Routes.LOCAL)
        assertEquals(Parse.Ok(d), E2EDescriptor.parse(d.encoded()))
        val k = E2EBytes.base64Url(key)
        val h = E2EBytes.base64Url(hostId)
        fun parse(json: String) = E2EDescriptor.parse(E2EBytes.base64Url(json.toByteArray()))
        assertEquals(Parse.UpdateRequired, parse("""{"v":2,"k":1}"""))
        assertEquals(Parse.Ok(E2EDescriptor.of(key, null, emptyList())), parse("""{"v":1.0,"k":"$k"}"""))
        val faults = mapOf(
            "[" to "json", """{"v":"1","k":"$k"}""" to "version", """{"v":1,"k":"AAAA"}""" to "key",
            """{"v":1,"k":"$k","h":"$h"}""" to "relay_pair", """{"v":1,"k":"$k","routes":"wan"}""" to "routes",
            """{"v":1,"k":"$k","h":"AAAA","r":["relay1.fleet.example"]}""" to "host_id",
            """{"v":1,"k":"$k","h":"$h","r":[]}""" to "relays",
            """{"v":1,"k":"$k","h":"$h","r":["relay01.fleet.example"]}""" to "relay_host",
        )
        assertEquals(faults.values.toList(), faults.keys.map { (parse(it) as Parse.Invalid).reason })
        assertEquals(listOf("empty", "too_long", "base64"), listOf("", "A".repeat(1025), "!!").map { (E2EDescriptor.parse(it) as Parse.Invalid).reason })
    }

    @Test fun savedPairingsOrderRoutesAndRememberTheRelay() {
        fun endpoint(url: String, kind: CompanionEndpointKind, priority: Int) = CompanionEndpoint.create(url, kind, priority)!!
        val lan = endpoint("http://192.168.1.5:8810", LAN, 2)
        val bonjour = endpoint("http://mac.local:8810", BONJOUR, 1)
        val tailnet = endpoint("http://mac.tail1.ts.net:8810", TAILNET, 0)
        val offered = E2EDescriptor.of(key, hostId, relays)
        val saved = ConnectionE2E(offered, ConnectionE2E.PinSource.QR)
            .withDirect(listOf(lan, bonjour, tailnet, endpoint("https://a.example", HOSTED, 0), endpoint("https://10.0.0.1", LAN, 0), lan))
        assertEquals(listOf(tailnet, bonjour, lan), saved.direct)
        assertEquals(listOf(bonjour, lan) to tailnet, saved.wifiRoutes to saved.tailscaleRoute)
        // Going local-only keeps the relay for a last resort, and the pairing's routes stay.
        val (local, adoption) = saved.adopting(E2EDescriptor.of(key, null, emptyList(), E2EDescriptor.Routes.LOCAL), emptyList())
        assertEquals(E2EAdoption.UPDATED, adoption)
        assertEquals(RelayTarget.of(offered) to saved.direct, local.relayToDial to local.direct)
        assertEquals(saved to E2EAdoption.UNCHANGED, saved.adopting(offered, emptyList()))
        val text = Json.encodeToString(ConnectionE2E.serializer(), local)
        assertEquals(local, Json.decodeFromString(ConnectionE2E.serializer(), text))
        // A remembered relay that doesn't read back is dropped; the pairing still loads.
        assertNull(Json.decodeFromString(ConnectionE2E.serializer(), text.replace("\"relay1.fleet.example\"", "1")).rememberedRelay)
        assertNull(Json.decodeFromString(Connection.serializer(), """{"id":"c"}""").e2e)
    }

    @Test fun endpointsMustBeAuthoritiesOfTheirKind() {
        val good = listOf("https://a.example" to HOSTED, "http://mac.tail1.ts.net" to TAILNET, "http://10.0.0.2:8810/" to LAN, "https://x.local" to BONJOUR)
        assertTrue(good.all { CompanionEndpoint.create(it.first, it.second, 0) != null })
        val bad = listOf("http://a.example" to HOSTED, "https://mac.tail1.ts.net" to TAILNET, "http://mac.example" to TAILNET,
            "http://10.0.0.2/v1" to LAN, "http://10.0.0.2?x" to LAN, "http://u@10.0.0.2" to LAN, "ftp://10.0.0.2" to LAN, "10.0.0.2" to LAN)
        assertTrue(bad.none { CompanionEndpoint.create(it.first, it.second, 0) != null })
        val wire = """{"url":"https://a.example","kind":"hosted","priority":3}"""
        val hosted = Json.decodeFromString(CompanionEndpoint.serializer(), wire)
        assertTrue(hosted.isSecure)
        assertEquals(wire, Json.encodeToString(CompanionEndpoint.serializer(), hosted))
        assertThrows(SerializationException::class.java) { Json.decodeFromString(CompanionEndpoint.serializer(), wire.replace("https", "http")) }
        assertEquals(listOf("[fe80::1]", "[fe80::1]"), listOf("[fe80::1]", "fe80::1").map(Connection::urlHost))
    }

    @Test fun credentialsDeriveFromTheToken() {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(E2EBytes.sha256("t".toByteArray()), "HmacSHA256")) }
        assertArrayEquals(mac.doFinal("omb-e2e psk v1".toByteArray() + E2EBytes.sha256(key).copyOf(16)), E2ECredentials.psk("t", key))
        assertArrayEquals(mac.doFinal("omb-relay admission v1".toByteArray() + hostId), E2ECredentials.admission("t", hostId))
    }
}
