// Stand-in for the user's computer and its relay node, started on their own: prints the pairing a phone needs, then serves.
package com.norverio.companion.computer

import com.norverio.companion.core.CompanionEndpoint
import com.norverio.companion.core.CompanionEndpointKind
import com.norverio.companion.core.e2e.ConnectionE2E
import com.norverio.companion.core.e2e.E2EBytes
import com.norverio.companion.core.e2e.E2ECredentials
import com.norverio.companion.core.e2e.E2EDescriptor
import com.norverio.companion.core.e2e.P256KeyPair
import com.norverio.companion.relay.RelayPeer
import java.io.File
import java.security.SecureRandom
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Starts a computer (direct route on 127.0.0.1) and a relay node it is attached to (relay1.fleet.example),
 * prints `token`, `descriptor` (the offered e2e), `endpoints`, `e2e` (both routes), `e2e-relay` (relay only)
 * and `settings` (the system properties that point the start at this relay), then serves until its input
 * ends or says `quit`. The computer's HTTP service answers each request with its method, path and body,
 * and prints `request <method> <path>`.
 */
fun main() {
    val random = SecureRandom()
    val token = E2EBytes.base64Url(ByteArray(24).also(random::nextBytes))
    val hostId = ByteArray(16).also(random::nextBytes)
    val key = P256KeyPair.generate()
    val computer = ComputerPeer(key, "phone", E2ECredentials.psk(token, key.publicKey)).start()
    computer.http.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            println("request ${request.method} ${request.path}")
            val body = request.body.readUtf8()
            return MockResponse().setBody("computer ${request.method} ${request.path}" + if (body.isEmpty()) "" else " $body")
        }
    }
    val relay = RelayPeer().start()
    relay.attach(hostId, E2ECredentials.admissionHash(E2ECredentials.admission(token, hostId)), computer)
    val lan = CompanionEndpoint.create("http://127.0.0.1:${computer.url.port}", CompanionEndpointKind.LAN, 0)!!
    val descriptor = E2EDescriptor.of(key.publicKey, hostId, listOf("relay1.fleet.example"))
    val e2e = ConnectionE2E(descriptor, ConnectionE2E.PinSource.QR, listOf(lan))
    val settings = relay.settings(File("target/relay-peer.pem"))
    println("token $token")
    println("descriptor ${descriptor.toJson()}")
    println("endpoints ${Json.encodeToString(ListSerializer(CompanionEndpoint.serializer()), listOf(lan))}")
    println("e2e ${Json.encodeToString(ConnectionE2E.serializer(), e2e)}")
    println("e2e-relay ${Json.encodeToString(ConnectionE2E.serializer(), e2e.copy(direct = emptyList()))}")
    println("settings " + settings.entries.joinToString(" ") { "-D${it.key}=${it.value}" })
    while (readLine()?.trim()?.let { it != "quit" } == true) Unit
    relay.stop()
    computer.stop()
}
