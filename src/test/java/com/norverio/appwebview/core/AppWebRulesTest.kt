/*
 * Unit tests of the web rules without a web view. AppWebOrigins turns raw origin strings and lists
 * into normalised origins. AppWebRequestPolicy decides for each URL whether it passes, is refused,
 * is a navigation to abort, or is the host page. AppWebHost checks which frames and messages the
 * bridge accepts. The policy is stateful: it serves the host page once per instance.
 */
package com.norverio.appwebview.core

import com.norverio.appwebview.core.AppWebRequestPolicy.Decision.ABORT_NAVIGATION
import com.norverio.appwebview.core.AppWebRequestPolicy.Decision.HOST_PAGE
import com.norverio.appwebview.core.AppWebRequestPolicy.Decision.PASS
import com.norverio.appwebview.core.AppWebRequestPolicy.Decision.REFUSE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppWebRulesTest {
  @Test fun originsAreNormalisedOrRejected() {
    // Scheme and host are lowercased and the surrounding spaces trimmed; the default port 443 and
    // the trailing slash are dropped.
    assertEquals("https://api.example.com", AppWebOrigins.origin(" HTTPS://Api.Example.com:443/ "))
    // A leading wildcard label and a non-default port are kept as given.
    assertEquals("https://*.example.com:8443", AppWebOrigins.origin("https://*.example.com:8443"))
    assertEquals("wss://live.example.com", AppWebOrigins.origin("wss://live.example.com"))
    // Refused: IP addresses, localhost, plain http, a path, query or userinfo, ports outside 1 to
    // 65535, a bare wildcard, a label starting with a hyphen, and the empty string.
    for (bad in listOf(
      "https://127.0.0.1", "https://*.10.0.0.1", "https://localhost", "http://a.b", "https://a.b/path",
      "https://a.b?q", "https://user@a.b", "https://a.b:65536", "https://a.b:0", "https://*", "https://-a.b", "",
    )) {
      // Passing the input as the message names the failing case.
      assertNull(bad, AppWebOrigins.origin(bad))
    }
  }

  @Test fun originListsAreDeduplicatedAndCapped() {
    // Invalid entries are dropped and duplicates after normalisation are removed, keeping the
    // first. The second list's origins follow the first's.
    assertEquals(
      listOf("https://b.example.com", "https://a.example.com"),
      AppWebOrigins.origins(listOf("https://b.example.com", "bad", "HTTPS://B.example.com"), listOf("https://a.example.com")),
    )
    // Only the first 256 raw entries are read, invalid ones included.
    val late = List(256) { "bad" } + "https://late.example.com"
    // The 256 bad entries use up the read limit, so the valid 257th is never looked at.
    assertEquals(emptyList<String>(), AppWebOrigins.origins(late, emptyList()))
    val many = List(100) { "https://h$it.example.com" }
    // The result is capped at 64: from h0 to h99 only h0 to h63 survive, so the last one is h63.
    assertEquals(64, AppWebOrigins.origins(many, emptyList()).size)
    assertEquals("https://h63.example.com", AppWebOrigins.origins(emptyList(), many).last())
  }

  @Test fun hostPageIsServedOnceForItsExactUrl() {
    val policy = AppWebRequestPolicy(emptyList(), emptyList())
    for (other in listOf(
      "${AppWebHost.URL}?x", "${AppWebHost.URL}#x", "https://${AppWebHost.DOMAIN}:443${AppWebHost.PATH}",
      "https://u@${AppWebHost.DOMAIN}${AppWebHost.PATH}", "HTTPS://${AppWebHost.DOMAIN}${AppWebHost.PATH}",
      "https://${AppWebHost.DOMAIN}/app/other.html",
    )) {
      // With the second argument true, every near miss of the host URL is aborted: a query, a
      // fragment, an explicit 443, userinfo, an uppercase scheme or another path.
      assertEquals(other, ABORT_NAVIGATION, policy.decide(other, true, null))
    }
    // The exact URL with the flag false is refused. With the flag true it is served once as the
    // host page, then aborted on the next call to the same policy.
    assertEquals(REFUSE, policy.decide(AppWebHost.URL, false, null))
    assertEquals(HOST_PAGE, policy.decide(AppWebHost.URL, true, null))
    assertEquals(ABORT_NAVIGATION, policy.decide(AppWebHost.URL, true, null))
  }

  @Test fun navigationsAreAbortedEvenWhenAllowed() {
    val policy = AppWebRequestPolicy(listOf("https://api.example.com"), emptyList())
    val url = "https://api.example.com/data"
    // A plain request to an allowed origin passes. A header marking a document load turns it into
    // an aborted navigation; header names and values match regardless of case and surrounding
    // spaces.
    assertEquals(PASS, policy.decide(url, false, mapOf("Accept" to "application/json")))
    assertEquals(ABORT_NAVIGATION, policy.decide(url, false, mapOf("upgrade-insecure-requests" to "1")))
    assertEquals(ABORT_NAVIGATION, policy.decide(url, false, mapOf("ACCEPT" to " Text/HTML,*/*")))
    assertEquals(ABORT_NAVIGATION, policy.decide(url, true, emptyMap()))
  }

  @Test fun requestsPassOnlyForAllowedHttpsOriginsAndLocalSchemes() {
    // Both lists feed allows; a wss entry is among the first list's.
    val policy = AppWebRequestPolicy(
      listOf("https://api.example.com", "https://*.cdn.example.com", "wss://ws.example.com"),
      listOf("https://img.example.com:8443", "https://*.androidplatform.net"),
    )
    // A trailing dot and :443 are normalised away, and a wildcard matches one or more labels. An
    // explicit port must match exactly, and the blob, data and about schemes pass.
    for (ok in listOf(
      "https://api.example.com/x", "https://API.example.com.:443/x", "https://a.cdn.example.com/x",
      "https://a.b.cdn.example.com/x", "https://img.example.com:8443/x", "blob:https://x/1", "data:text/plain,x", "about:blank",
    )) {
      assertTrue(ok, policy.allows(ok))
    }
    // Refused here: http, userinfo, the wrong port or a missing one, the bare domain under a
    // wildcard, a wss entry applied to https, a wss URL itself, other paths on the host domain,
    // and non-URLs or files.
    for (no in listOf(
      "http://api.example.com/x", "https://u:p@api.example.com/x", "https://api.example.com:8443/x",
      "https://cdn.example.com/x", "https://img.example.com/x", "https://ws.example.com/x", "https://other.com/x",
      "https://${AppWebHost.DOMAIN}/app/x.js", "wss://ws.example.com", "not a url", "file:///etc/hosts",
    )) {
      assertFalse(no, policy.allows(no))
    }
    // A disallowed URL that is no navigation is refused rather than aborted.
    assertEquals(REFUSE, policy.decide("https://other.com/x", false, null))
  }

  @Test fun bridgeAcceptsOnlyTheHostPageAndBoundedMessages() {
    // Only https on the host domain with no port (-1) and the first argument true is accepted;
    // even an explicit 443 is rejected.
    assertTrue(AppWebHost.accepts(true, "https", AppWebHost.DOMAIN, -1))
    assertFalse(AppWebHost.accepts(false, "https", AppWebHost.DOMAIN, -1))
    assertFalse(AppWebHost.accepts(true, "http", AppWebHost.DOMAIN, -1))
    assertFalse(AppWebHost.accepts(true, "https", "evil.example", -1))
    assertFalse(AppWebHost.accepts(true, "https", AppWebHost.DOMAIN, 443))
    // Exactly MAX_MESSAGE_CHARS passes unchanged; one more character, or null, gives null.
    val limit = "x".repeat(AppWebHost.MAX_MESSAGE_CHARS)
    assertEquals(limit, AppWebHost.messageText(limit))
    assertNull(AppWebHost.messageText(limit + "x"))
    assertNull(AppWebHost.messageText(null))
    assertEquals("""{"v":1,"call":"engaged","args":[5]}""", AppWebHost.engagedMessage(5))
  }
}
