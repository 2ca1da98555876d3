/*
 * Drives the E2ELink module through a booted JavaScript runtime, the way app code calls it,
 * against a live Peers fixture. Calls go through js.call, while events and fetch results come back
 * as text lines the runtime prints; the helpers filter and parse those lines. Most tests start
 * link c1, and the @After step stops all links and the peers, then clears the relay system
 * properties that one test sets.
 */
package com.norverio.e2elink

import android.Manifest
import android.content.pm.PackageManager
import com.norverio.companion.core.e2e.E2EDescriptor
import com.norverio.companion.core.e2e.P256KeyPair
import com.norverio.companion.core.e2e.Peers
import com.norverio.companion.core.e2e.eventually
import com.norverio.companion.relay.RelayPeer
import com.norverio.javascript.JavaScript
import com.norverio.javascript.Json
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each job as the app joins it: the E2ELink module from the app's module list, called as JavaScript calls it. */
@RunWith(RobolectricTestRunner::class)
class E2ELinkModuleTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets fresh peers.
     */
    private val peers = Peers()
    /**
     * A copy-on-write list, so reading lines while the runtime adds more doesn't throw.
     */
    private val lines = CopyOnWriteArrayList<String>()
    /**
     * Lazy, so the runtime boots on first use.
     */
    private val js by lazy { JavaScript.boot(RuntimeEnvironment.getApplication()) { lines += it } }

    @After fun stop() {
        call("stopAll")
        peers.stop()
        // Clears the relay port and certificate properties that the relay-route test sets, so they
        // don't carry over into later tests.
        listOf(RelayPeer.PORT_SETTING, RelayPeer.CERTIFICATE_SETTING).forEach(System::clearProperty)
    }

    private fun call(function: String, vararg args: Any?) = js.call("E2ELink", function, args.toList())

    private fun coded(function: String, vararg args: Any?) =
        assertThrows(CodedException::class.java) { call(function, *args) }.let { "${it.code}/${it.message}" }

    private fun events(name: String) =
        lines.filter { it.startsWith("event E2ELink.$name ") }.map { Json.parse(it.substringAfter("$name ")) as Map<*, *> }

    /** JavaScript's fetch of [path] on [endpoint], with its secret header or without. */
    private fun fetch(endpoint: Any?, path: String, secret: Boolean = true): String {
        // The cast fails the test unless endpoint is the map that start returned.
        endpoint as Map<*, *>
        // Sends the runtime a fetch command for baseURL plus path, with the endpoint's headers
        // unless secret is false; the answer is the last line it prints.
        js.run("fetch ${endpoint["baseURL"]}$path " + if (secret) Json.write(mapOf("headers" to endpoint["headers"])) else "")
        return lines.last()
    }

    @Test fun directRouteServesTheComputerOnTheEndpoint() {
        val endpoint = call("start", "c1", peers.token, peers.json(peers.e2e()))
        val route = call("waitForRoute", "c1", 5000) as Map<*, *>
        // The session id is expected to be 8 characters long.
        assertEquals(listOf("wifi", "127.0.0.1", 8), listOf(route["route"], route["address"], (route["sessionId"] as String).length))
        assertEquals(listOf(mapOf("connectionId" to "c1", "endpoint" to endpoint)), events("onEndpoint"))
        eventually { events("onStatus").last()["state"] == "connected" }
        assertEquals("""result {"status":200,"body":"hello /v1/status"}""", fetch(endpoint, "/v1/status"))
        // Without the endpoint's headers the request ends in a network error.
        assertTrue(fetch(endpoint, "/v1/status", secret = false).startsWith("error ERR_NETWORK"))
    }

    @Test fun relayRouteReachesTheRelayNamedBySettings() {
        // Writes the relay's settings, with a temporary PEM file, as system properties, so the
        // module reaches this relay for the named node.
        peers.relay.settings(File.createTempFile("relay", ".pem").apply { deleteOnExit() }).forEach(System::setProperty)
        // No direct endpoints, which leaves the relay as the only route.
        val relayOnly = peers.e2e(listOf("relay1.fleet.example"), direct = emptyList())
        val endpoint = call("start", "c1", peers.token, peers.json(relayOnly))
        val route = call("waitForRoute", "c1", 10_000) as Map<*, *>
        assertEquals(listOf("relay", "relay1.fleet.example"), listOf(route["route"], route["address"]))
        assertEquals("""result {"status":200,"body":"hello /via-relay"}""", fetch(endpoint, "/via-relay"))
    }

    @Test fun adoptPinsUpdatesAndAKeyMismatchStopsTheRunningLink() {
        val endpoints = """[{"url":"${peers.lan.url}","kind":"lan","priority":0}]"""
        // With no stored value, adopt pins the offered descriptor.
        val pinned = call("adopt", "c1", null, peers.e2e().descriptor.toJson().toString(), endpoints) as Map<*, *>
        assertEquals("pinned", pinned["adoption"])
        val relayed = peers.e2e(listOf("relay1.fleet.example")).descriptor.toJson().toString()
        // Offering a descriptor with relay nodes over the pinned one gives "updated".
        val updated = call("adopt", "c1", pinned["e2e"], relayed, "[]") as Map<*, *>
        assertEquals("updated", updated["adoption"])
        call("start", "c1", peers.token, updated["e2e"])
        call("waitForRoute", "c1", 5000)
        val other = E2EDescriptor.of(P256KeyPair.generate().publicKey, null, emptyList()).toJson().toString()
        // A descriptor with a different key keeps the stored e2e and stops the running link with
        // reason pinMismatch.
        assertEquals(mapOf("adoption" to "keyMismatch", "e2e" to updated["e2e"]), call("adopt", "c1", updated["e2e"], other, endpoints))
        assertEquals(listOf(mapOf("connectionId" to "c1", "reason" to "pinMismatch")), events("onStop"))
    }

    @Test fun errorsReachJavaScriptAsCodes() {
        val json = peers.json(peers.e2e())
        assertEquals("E2E_INVALID_PAIRING/connectionId", coded("start", "", peers.token, json))
        // A version 2 descriptor is refused with updateRequired.
        assertEquals("E2E_STOPPED/updateRequired", coded("start", "c1", peers.token, """{"descriptor":{"v":2}}"""))
        assertEquals("E2E_UNKNOWN_LINK/unknownLink", coded("waitForRoute", "c1", 100))
        call("start", "c1", peers.token, peers.json(peers.e2e(direct = listOf(peers.dead))))
        // The only route is a dead direct endpoint and there are no relay nodes, so the problem is
        // wifiAndTailscaleOnly.
        assertEquals("E2E_PROBLEM/wifiAndTailscaleOnly", coded("waitForRoute", "c1", 5000))
    }

    @Test fun networkReportsReachJavaScriptAndTheLinks() {
        val app = RuntimeEnvironment.getApplication()
        // The app must request internet and network-state permissions for network reports to work.
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)))
        call("start", "c1", peers.token, peers.json(peers.e2e(direct = listOf(peers.dead))))
        js.run("network wifi")
        js.run("network offline")
        // Three events are expected for the two reports; only the last, after going offline, has
        // online false.
        assertEquals(listOf(true to true, true to true, false to true), events("onNetworkChange").map { it["online"] to it["changed"] })
        call("retryNow", "c1")
        // Retrying while offline makes the link's problem phoneOffline.
        eventually { (call("status", "c1") as Map<*, *>)["problem"] == "phoneOffline" }
    }

    @Test fun suspendClosesTheEndpointAndForegroundListensAgain() {
        val first = call("start", "c1", peers.token, peers.json(peers.e2e()))
        // suspend closes the endpoint and emits a null endpoint event; foreground returns fresh
        // endpoints keyed by connection id.
        call("suspend")
        assertNull(call("endpoint", "c1"))
        val back = (call("foreground") as Map<*, *>)["c1"]
        assertEquals(listOf(first, null, back), events("onEndpoint").map { it["endpoint"] })
        assertEquals("""result {"status":200,"body":"hello /back"}""", fetch(back, "/back"))
    }
}
