package com.norverio.e2elink

import com.norverio.companion.core.CompanionEndpoint
import com.norverio.companion.core.e2e.ConnectionE2E
import com.norverio.companion.core.e2e.ConnectionStatusPresenter
import com.norverio.companion.core.e2e.E2EAdoption
import com.norverio.companion.core.e2e.E2EBytes
import com.norverio.companion.core.e2e.E2EConnectionProblem
import com.norverio.companion.core.e2e.E2EDescriptor
import com.norverio.companion.core.e2e.E2EHopReport
import com.norverio.companion.core.e2e.E2ELink
import com.norverio.companion.core.e2e.E2ELinkException
import com.norverio.companion.core.e2e.E2ERoute
import com.norverio.companion.core.e2e.E2ERouteDialer
import com.norverio.companion.core.e2e.RelayRowLine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Hosts one end-to-end encrypted link per paired computer and exposes each
 * one through a loopback endpoint.
 */
class LinkHost(
	private val dialer: E2ERouteDialer,
	private val scope: CoroutineScope,
	private val emit: (event: String, data: Map<String, Any?>) -> Unit,
	private val secret: String = LoopbackSecret.current,
	private val linkConfig: E2ELink.Config = E2ELink.Config(),
	private val openTimeoutMs: Int = OPEN_TIMEOUT_MS,
	private val clock: () -> Long = { System.currentTimeMillis() },
	private val online: () -> Boolean = { true }
) {
	/** Per-connection state around one [E2ELink]. */
	internal inner class Entry(
		val id: String,
		val link: E2ELink,
		var e2e: ConnectionE2E,
		var token: String
	) {
		val listener = LoopbackListener(secret, open = {
			E2EStreamPipe(link.openStream(openTimeoutMs))
		})
		val presenter = ConnectionStatusPresenter()
		var state: E2ELink.State = E2ELink.State.Idle
		var hops: E2EHopReport = E2EHopReport()
		var announced: LinkEndpoint? = null
		var announcedAny = false
		var tick: Job? = null
		var observer: Job? = null
		var forced: E2EConnectionProblem? = null
		var reportedStop: E2EConnectionProblem? = null
	}

	private var network: Boolean? = null
	private var inBackground = false
	private val lock = Any()
	private val entries = HashMap<String, Entry>()

	/** Applies an offered descriptor to the stored key pin; returns the outcome
	 *  and the ConnectionE2E JSON to store. */
	fun adopt(connectionId: String?, storedE2EJson: String?, offeredE2EJson: String?, endpointsJson: String): Pair<E2EAdoption, String?> {
		val stored = storedE2EJson?.let { decodeE2E(it) }
		// A missing or unparsable offer changes nothing and returns the stored text as is.
		val offered = offeredE2EJson?.let { decodeDescriptor(it) }
			?: return Pair(E2EAdoption.IGNORED, storedE2EJson)
		val endpoints = decodeEndpoints(endpointsJson)
		// With no stored pin, the offer is pinned on first use.
		val (value, adoption) = stored?.adopting(offered, endpoints)
			?: Pair(
				ConnectionE2E(
					descriptor = offered,
					pinnedFrom = ConnectionE2E.PinSource.FIRST_USE
				).withDirect(endpoints),
				E2EAdoption.PINNED
			)
		val live = connectionId?.let { synchronized(lock) { entries[it] } }
		if (live != null) {
			when (adoption) {
				// A key that differs from the stored pin stops the running link for good.
				E2EAdoption.KEY_MISMATCH -> forceStop(live, E2EConnectionProblem.CANNOT_VERIFY)
				E2EAdoption.UPDATED, E2EAdoption.PINNED -> {
					// A running link only takes the new pin if it keeps the same
					// key; a different key stops the link as unverifiable.
					val sameKey = synchronized(lock) {
						val same = live.e2e.descriptor.hasSameKey(value.descriptor)
						if (same) live.e2e = value
						same
					}
					if (!sameKey) {
						forceStop(live, E2EConnectionProblem.CANNOT_VERIFY)
						// The caller gets the stored JSON back, so the old pin stays in force.
						return Pair(E2EAdoption.KEY_MISMATCH, storedE2EJson)
					}
					// The token is read under the lock because start can replace it at the same
					// time.
					live.link.update(value, synchronized(lock) { live.token })
				}
				E2EAdoption.UNCHANGED, E2EAdoption.IGNORED -> {}
			}
		}
		// A key mismatch never replaces the stored descriptor, whether or not a link is running.
		if (adoption == E2EAdoption.KEY_MISMATCH) return Pair(adoption, storedE2EJson)
		val text = json.encodeToString(ConnectionE2E.serializer(), value)
		return Pair(adoption, text)
	}

	fun background() {
		val live = synchronized(lock) {
			inBackground = true
			entries.values.toList()
		}
		for (entry in live) {
			entry.link.presence(foreground = false, alwaysOn = false)
		}
	}

	fun endpoint(connectionId: String): LinkEndpoint? = synchronized(lock) { entries[connectionId]?.let(::endpointLocked) }

	/** Re-listens for every running link; a failed listen skips only that link. */
	fun foreground(): Map<String, LinkEndpoint> {
		val live = synchronized(lock) {
			inBackground = false
			// Force-stopped links are left out, so they never listen again.
			entries.values.filter { it.forced == null }
		}
		val published = LinkedHashMap<String, LinkEndpoint>()
		for (entry in live) {
			entry.link.presence(foreground = true, alwaysOn = false)
			entry.link.foregrounded()
			// A failed listen skips only the endpoint. The link is still kicked and its status
			// still published.
			val endpoint = runCatching { listen(entry) }.getOrNull()
			if (endpoint != null) published[entry.id] = endpoint
			kick(entry)
			publish(entry)
		}
		return published
	}

	/** Tells every link whether the phone is offline, as [online] reports it now. */
	fun networkChanged() {
		val offline = !online()
		for (live in links()) live.networkChanged(offline)
	}

	/** Records the active network path and tells every link whether the phone
	 *  went offline. The first report only forwards an offline path. */
	fun pathChanged(online: Boolean) {
		val previous = synchronized(lock) {
			val old = network
			network = online
			old
		}
		// Before the first report, network is null, so the first call has no earlier path to
		// compare with.
		if (previous == null) {
			if (!online) for (live in links()) live.networkChanged(true)
			emit(NETWORK_EVENT, mapOf("online" to online, "changed" to false))
			return
		}
		for (live in links()) live.networkChanged(!online)
		emit(NETWORK_EVENT, mapOf("online" to online, "changed" to true))
	}

	/** Retries a link right away; a stopped link is left alone. */
	fun retryNow(connectionId: String) {
		val live = synchronized(lock) {
			// This return leaves retryNow itself, because synchronized is inline. An unknown or
			// force-stopped link is ignored.
			val found = entries[connectionId]?.takeIf { it.forced == null } ?: return
			found.reportedStop = null
			found.presenter.reset(clock())
			found
		}
		live.link.retryNow()
		val foreground = synchronized(lock) { !inBackground }
		if (foreground) kick(live)
		schedule(live)
	}

	/** One supervised link per computer. Answered only once the loopback listen
	 *  succeeds, so an accepted start always has an endpoint to hand back. */
	fun start(connectionId: String, token: String, e2eJson: String): LinkEndpoint {
		// The limit is on encoded bytes, not characters. CR and LF are rejected.
		if (connectionId.isEmpty() || connectionId.toByteArray().size > MAX_ID_BYTES ||
			connectionId.any { it == '\n' || it == '\r' }
		) throw LinkHostException.invalidPairing("connectionId")
		// Only printable ASCII from 33 to 126 is allowed, so the character count equals the byte
		// count.
		if (token.isEmpty() || token.length > MAX_TOKEN_BYTES || token.any { it.code < 33 || it.code >= 127 }) {
			throw LinkHostException.invalidPairing("token")
		}
		val e2e = decodeE2E(e2eJson)
		val fresh = synchronized(lock) {
			val existing = entries[connectionId]
			if (existing != null) {
				// A force-stopped link cannot be restarted under the same id while its entry
				// exists.
				existing.forced?.let { throw LinkHostException.stopped(it) }
				// A running link keeps the key it started with; a different key
				// is rejected.
				if (!existing.e2e.descriptor.hasSameKey(e2e.descriptor)) {
					throw LinkHostException.invalidPairing("e2e")
				}
				existing.e2e = e2e
				existing.token = token
				false to existing
			} else {
				val link = E2ELink(
					connectionId = connectionId,
					e2e = e2e,
					token = token,
					dialer = dialer,
					scope = scope,
					config = linkConfig
				)
				// A new link's visibility follows the current background state.
				link.presence(foreground = !inBackground, alwaysOn = false)
				val entry = Entry(connectionId, link, e2e, token)
				entries[connectionId] = entry
				true to entry
			}
		}
		val (created, entry) = fresh
		// Only a path known to be offline (network == false) starts the link offline. If no report
		// has come yet (null), nothing is forwarded.
		if (created) {
			observe(entry)
			// A link created while the phone is known to be offline starts offline.
			if (network == false) entry.link.networkChanged(true)
		} else entry.link.update(e2e, token)
		val endpoint = listen(entry)
		val foreground = synchronized(lock) { !inBackground }
		if (foreground) kick(entry)
		publish(entry)
		return endpoint
	}

	fun status(connectionId: String): Map<String, Any?>? = synchronized(lock) { entries[connectionId]?.let(::snapshotLocked) }

	fun stop(connectionId: String) {
		// Removal happens under the lock and closing outside it, so the entry is already gone when
		// close runs.
		val entry = synchronized(lock) { entries.remove(connectionId) } ?: return
		close(entry)
	}

	/** Stops and forgets every link. */
	fun stopAll() {
		val removed = synchronized(lock) {
			val all = entries.values.toList()
			entries.clear()
			all
		}
		for (entry in removed) close(entry)
	}

	/** Going to the background: every link and its loopback listener stop. */
	fun suspend() {
		val live = synchronized(lock) {
			inBackground = true
			entries.values.toList()
		}
		for (entry in live) {
			entry.link.presence(foreground = false, alwaysOn = false)
			entry.link.suspendLink()
			entry.listener.stop()
			publish(entry)
		}
	}

	/** Waits at most [timeoutMs] (clamped to 100–120000 ms) for the link to
	 *  open a session and reports the route it uses. */
	suspend fun waitForRoute(connectionId: String, timeoutMs: Long): Map<String, Any?> {
		val live = synchronized(lock) { entries[connectionId] }
			?: throw LinkHostException.unknownLink
		live.forced?.let { throw LinkHostException.stopped(it) }
		val session = try {
			// The timeout is clamped. For example, 50 becomes 100, and 300_000 becomes 120_000.
			withTimeout(timeoutMs.coerceIn(100L, 120_000L)) { live.link.session() }
		} catch (e: E2ELinkException) {
			// Problems that stop retrying report as stopped. Others report as a plain problem.
			throw if (e.problem.stopsRetrying) LinkHostException.stopped(e.problem)
			else LinkHostException.problem(e.problem)
		} catch (e: Exception) {
			// A timeout or any other failure reports as timed out.
			throw LinkHostException.timedOut
		}
		// The route from the Connected state is preferred; the link's last route is the fallback.
		val connected = live.link.state.value as? E2ELink.State.Connected
		val route = connected?.route
			?: live.link.route
			?: throw LinkHostException.timedOut
		return mapOf(
			"route" to name(route),
			"address" to (connected?.address ?: ""),
			"sessionId" to (session.handshakeHash?.copyOf(4)?.let { E2EBytes.hex(it) } ?: "")
		)
	}

	private fun observe(entry: Entry) {
		entry.observer = scope.launch {
			entry.link.state.combine(entry.link.hops) { state, hops -> state to hops }.collect { (state, hops) ->
				changed(entry, state, hops)
			}
		}
	}

	internal fun changed(entry: Entry, state: E2ELink.State, hops: E2EHopReport) {
		var stop: E2EConnectionProblem? = null
		synchronized(lock) {
			// Identity check, not key check. An observer or tick left over from a removed entry
			// must not write into a newer entry that has the same id.
			if (entries[entry.id] !== entry) return
			entry.state = state
			entry.hops = hops
			// A stopped link still records state but reports nothing further.
			if (entry.forced == null) {
				val now = clock()
				when (state) {
					is E2ELink.State.Connected -> {
						entry.presenter.connected(state.route, now)
						entry.reportedStop = null
					}
					E2ELink.State.Connecting -> entry.presenter.connecting(now)
					E2ELink.State.Idle -> {}
					is E2ELink.State.Failed -> {
						entry.presenter.failed(state.problem, now)
						// Side effects are only recorded here. Closing connections and reporting
						// run after the lock is released.
						if (state.problem.stopsRetrying) stop = state.problem
					}
				}
			}
		}
		if (stop != null) {
			// A link that stops for good leaves no open loopback connections.
			entry.listener.closeConnections()
			reportStop(entry, stop)
		}
		schedule(entry)
	}

	private fun forceStop(entry: Entry, problem: E2EConnectionProblem) {
		synchronized(lock) {
			entry.forced = problem
			entry.presenter.failed(problem, clock())
		}
		entry.link.stop(problem)
		// forced is set before this, so endpointLocked already yields null for this entry.
		entry.listener.stop()
		schedule(entry)
		reportStop(entry, problem)
	}

	private fun links(): List<E2ELink> = synchronized(lock) { entries.values.map { it.link } }

	private fun kick(entry: Entry) {
		scope.launch { entry.link.kick() }
	}

	/** Re-arms the connection's single tick for the presenter's next display change. */
	internal fun schedule(entry: Entry) {
		val at: Long?
		synchronized(lock) {
			// Cancelling first keeps a single tick per entry; a new schedule replaces any pending
			// one.
			entry.tick?.cancel()
			val now = clock()
			at = entry.presenter.update(now)
		}
		publish(entry)
		if (at == null) return
		// A due time already past waits 0 ms. For example, at 10_500 with the clock at 10_000
		// waits 500 ms.
		val waitMs = (at - clock()).coerceAtLeast(0)
		val job = scope.launch {
			delay(waitMs)
			// The link may have been stopped or removed meanwhile.
			val live = synchronized(lock) {
				// The tick ends without rescheduling once the entry is removed, replaced or
				// force-stopped. This keeps at most one live tick per link.
				if (entries[entry.id] !== entry || entry.forced != null) return@launch
				entry
			}
			schedule(live)
		}
		// The job is stored under the lock after launch, so a concurrent schedule or close cancels
		// this one.
		synchronized(lock) { entry.tick = job }
	}

	/** Announces a changed endpoint, then the current status. */
	private fun publish(entry: Entry) {
		val endpoint: LinkEndpoint?
		val changed: Boolean
		val status: Map<String, Any?>
		synchronized(lock) {
			if (entries[entry.id] !== entry) return
			endpoint = endpointLocked(entry)
			// The first announcement is made only once an endpoint exists. After that, any
			// difference counts, including going back to null. For example, the sequence null,
			// then port 5000, then null emits twice.
			changed = (entry.announcedAny && entry.announced != endpoint) ||
				(!entry.announcedAny && endpoint != null)
			if (changed) {
				entry.announced = endpoint
				entry.announcedAny = true
			}
			status = snapshotLocked(entry)
		}
		if (changed) {
			emit(
				ENDPOINT_EVENT,
				mapOf("connectionId" to entry.id, "endpoint" to endpoint?.body())
			)
		}
		emit(STATUS_EVENT, status)
	}

	/** Tells the web shell, once per problem, that a link stopped for a
	 *  reportable reason. */
	private fun reportStop(entry: Entry, problem: E2EConnectionProblem) {
		// Problems with no reason are neither emitted nor recorded as reported.
		val reason = stopReason(problem) ?: return
		synchronized(lock) {
			// Each problem is reported once. reportedStop is cleared on Connected and by retryNow,
			// so the same problem can be reported again after that.
			if (entry.reportedStop == problem) return
			entry.reportedStop = problem
		}
		emit(STOP_EVENT, mapOf("connectionId" to entry.id, "reason" to reason))
	}

	// close sends no events, and it is called only after the entry has left the map.
	private fun close(entry: Entry) {
		entry.tick?.cancel()
		entry.observer?.cancel()
		entry.listener.stop()
		entry.link.suspendLink()
	}

	private fun listen(entry: Entry): LinkEndpoint {
		try {
			return endpointFor(entry.listener.start())
		} catch (e: Exception) {
			throw LinkHostException.problem(E2EConnectionProblem.RELAY_UNREACHABLE)
		}
	}

	private fun endpointLocked(entry: Entry): LinkEndpoint? {
		// A stopped link exposes no endpoint.
		if (entry.forced != null) return null
		// A listener without a port has no endpoint yet.
		val port = entry.listener.port ?: return null
		return endpointFor(port)
	}

	// Every endpoint carries the loopback secret as the X-OMB-Loopback header.
	private fun endpointFor(port: Int): LinkEndpoint = LinkEndpoint(
		"http://127.0.0.1:$port",
		mapOf(LoopbackSecret.HEADER_NAME to secret)
	)

	/** Status snapshot for the web shell; called with [lock] held. */
	private fun snapshotLocked(entry: Entry): Map<String, Any?> {
		val forced = entry.forced
		val state = entry.state
		// A forced stop hides any Connected state, so route and address become null.
		val connected = (state as? E2ELink.State.Connected)?.takeIf { forced == null }
		// A forced problem wins over the problem of a Failed state.
		val problem = forced ?: (state as? E2ELink.State.Failed)?.problem
		val display = when (val d = entry.presenter.display) {
			is ConnectionStatusPresenter.Display.Connected -> mapOf(
				"kind" to "connected",
				"route" to name(d.route),
				"problem" to null
			)
			ConnectionStatusPresenter.Display.Connecting -> mapOf(
				"kind" to "connecting",
				"route" to null,
				"problem" to null
			)
			is ConnectionStatusPresenter.Display.Problem -> mapOf(
				"kind" to "problem",
				"route" to null,
				"problem" to name(d.problem)
			)
			else -> mapOf(
				"kind" to "quiet",
				"route" to null,
				"problem" to null
			)
		}
		val hops = entry.hops
		val relayRow = RelayRowLine.of(entry.e2e, connected?.route, hops, connected != null)
		return mapOf(
			"connectionId" to entry.id,
			"state" to when {
				// A forced stop always reports "failed", whatever the link state is.
				forced != null -> "failed"
				state is E2ELink.State.Connected -> "connected"
				state is E2ELink.State.Connecting -> "connecting"
				state is E2ELink.State.Failed -> "failed"
				else -> "idle"
			},
			"route" to connected?.route?.let { name(it) },
			"address" to connected?.address,
			"problem" to problem?.let { name(it) },
			"display" to display,
			"savedCopyNoticeDue" to entry.presenter.savedCopyNoticeDue,
			"notConnectedSince" to entry.presenter.notConnectedSince?.toDouble(),
			"relayRow" to name(relayRow),
			// The relay address is only shown while the relay is in use.
			"relayNode" to if (relayRow == RelayRowLine.IN_USE) connected?.address else null,
			"hops" to mapOf(
				"phone" to hop(hops.phone),
				"wifi" to hop(hops.wifi),
				"tailscale" to hop(hops.tailscale),
				"relay" to hop(hops.relay),
				"computer" to hop(hops.computer),
				"closeCode" to hops.closeCode?.toDouble(),
				"relayWaiting" to hops.relayWaiting,
				"tried" to hops.tried.map { name(it) }
			),
			"sessionId" to hops.sessionId,
			"baseURL" to (if (forced == null) entry.listener.port?.let { "http://127.0.0.1:$it" } else null)
		)
	}

	companion object {
		const val ENDPOINT_EVENT = "onEndpoint"
		const val STATUS_EVENT = "onStatus"
		const val NETWORK_EVENT = "onNetworkChange"
		const val STOP_EVENT = "onStop"

		/** The reason reported to the web shell when a link stops for good,
		 *  or null when that problem is not reported. */
		fun stopReason(problem: E2EConnectionProblem): String? = when (problem) {
			E2EConnectionProblem.REMOVED -> "removed"
			E2EConnectionProblem.CANNOT_VERIFY -> "pinMismatch"
			E2EConnectionProblem.UPDATE_REQUIRED -> "updateRequired"
			else -> null
		}

		/** Default timeout, in milliseconds, for opening a stream through a link. */
		const val OPEN_TIMEOUT_MS = 25_000

		const val MAX_PAIRING_JSON_BYTES = 64 * 1024
		private const val MAX_ENDPOINTS = 32
		private const val MAX_ID_BYTES = 200
		private const val MAX_TOKEN_BYTES = 4096
		private val json = Json { ignoreUnknownKeys = true }

		/** Oversized or malformed text, or a descriptor that does not parse,
		 *  gives null. */
		private fun decodeDescriptor(text: String): E2EDescriptor? {
			// The size check counts the text's encoded bytes against the 64 KiB limit before any
			// parsing.
			if (text.toByteArray().size > MAX_PAIRING_JSON_BYTES) return null
			val element = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return null
			return (E2EDescriptor.parse(element) as? E2EDescriptor.Parse.Ok)?.descriptor
		}

		/** Decodes a stored ConnectionE2E; a descriptor that needs a newer app
		 *  reports an update as required. */
		fun decodeE2E(text: String): ConnectionE2E {
			if (text.toByteArray().size > MAX_PAIRING_JSON_BYTES) {
				throw LinkHostException.invalidPairing("e2e")
			}
			val element: JsonElement = try {
				json.parseToJsonElement(text)
			} catch (e: Exception) {
				throw LinkHostException.invalidPairing("e2e")
			}
			val descriptor = (element as? JsonObject)?.get("descriptor")
				?: throw LinkHostException.invalidPairing("e2e")
			// This check runs before the full decode, so a descriptor needing a newer app reports
			// updateRequired rather than an invalid pairing.
			if (E2EDescriptor.parse(descriptor) == E2EDescriptor.Parse.UpdateRequired)
				throw LinkHostException.updateRequired
			return try {
				json.decodeFromJsonElement(ConnectionE2E.serializer(), element)
			} catch (e: Exception) {
				throw LinkHostException.invalidPairing("e2e")
			}
		}

		/** Endpoints are only an optional direct hint: at most [MAX_ENDPOINTS]
		 *  are read, and a malformed entry is skipped. */
		fun decodeEndpoints(text: String): List<CompanionEndpoint> {
			if (text.toByteArray().size > MAX_PAIRING_JSON_BYTES) return emptyList()
			// Anything that is not a JSON array yields no endpoints.
			val endpoints = runCatching { json.parseToJsonElement(text) as? JsonArray }.getOrNull() ?: return emptyList()
			// The cap applies before decoding. Malformed items among the first 32 are dropped and
			// are not replaced by later ones.
			return endpoints.take(MAX_ENDPOINTS).mapNotNull { element ->
				runCatching { json.decodeFromJsonElement(CompanionEndpoint.serializer(), element) }.getOrNull()
			}
		}

		private fun hop(hop: E2EHopReport.Hop): Map<String, Any?> {
			val mark = when (hop.mark) {
				E2EHopReport.Mark.OK -> "ok"
				E2EHopReport.Mark.FAILED -> "failed"
				E2EHopReport.Mark.NOT_TRIED -> "notTried"
			}
			return mapOf("mark" to mark, "detail" to hop.detail)
		}

		fun name(route: E2ERoute): String = when (route) {
			E2ERoute.WIFI -> "wifi"
			E2ERoute.TAILSCALE -> "tailscale"
			E2ERoute.RELAY -> "relay"
		}

		fun name(problem: E2EConnectionProblem): String = when (problem) {
			E2EConnectionProblem.COMPUTER_ASLEEP -> "computerAsleep"
			E2EConnectionProblem.PHONE_OFFLINE -> "phoneOffline"
			E2EConnectionProblem.RELAY_UNREACHABLE -> "relayUnreachable"
			E2EConnectionProblem.WIFI_AND_TAILSCALE_ONLY -> "wifiAndTailscaleOnly"
			E2EConnectionProblem.CANNOT_VERIFY -> "cannotVerify"
			E2EConnectionProblem.REMOVED -> "removed"
			E2EConnectionProblem.UPDATE_REQUIRED -> "updateRequired"
			E2EConnectionProblem.RELAY_BUSY -> "relayBusy"
			E2EConnectionProblem.NO_RELAY_NOW -> "noRelayNow"
			E2EConnectionProblem.UNCONFIRMED -> "unconfirmed"
		}

		fun name(row: RelayRowLine): String = when (row) {
			RelayRowLine.NOT_TRIED -> "notTried"
			RelayRowLine.IN_USE -> "inUse"
			RelayRowLine.OFF_FOR_THIS_PHONE -> "offForThisPhone"
			RelayRowLine.BUSY -> "busy"
			RelayRowLine.NO_ANSWER -> "noAnswer"
			RelayRowLine.COMPUTER_NOT_CONNECTED -> "computerNotConnected"
			RelayRowLine.READY -> "readyWhenAway"
			RelayRowLine.NOT_AVAILABLE -> "notAvailable"
		}

		fun name(adoption: E2EAdoption): String = when (adoption) {
			E2EAdoption.UNCHANGED -> "unchanged"
			E2EAdoption.PINNED -> "pinned"
			E2EAdoption.UPDATED -> "updated"
			E2EAdoption.IGNORED -> "ignored"
			E2EAdoption.KEY_MISMATCH -> "keyMismatch"
		}
	}
}
